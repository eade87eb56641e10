package DrateFen.Tools;

/**
 * Anything with a database id and a name that people can read.
 */
public interface IdentityInterface
{
  public int id(); // The DB integer ID of any DB table
  public String name(); // Human readable name of this object or type
}
