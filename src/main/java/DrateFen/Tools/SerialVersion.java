package DrateFen.Tools;

/**
 * Use this to store all serial version UIDs
 */
public class SerialVersion
{
	/**
	 * Shared by all serializable classes; changing it breaks deserialization of previously
	 * serialized instances.
	 */
	public static final long serial_version = 200802;
}
