/*
 * Constructs BaseEncryption from the given initial value.
 */
package DrateFen.Tools;

public class PublicEncryption
  extends BaseEncryption
{
  public PublicEncryption(String initValue) {
    super(initValue);
  }
}
