package DrateFen.Tools;

/**
 * The encryption of internal values; without a seed it uses this library's own.
 */
public class Encryption extends BaseEncryption
{
	/**
	 * All Encryption instances built without a seed share this seed, so each reads the others'
	 * text.
	 */
	private static final String DEFAULT_SEED = "DrateFen.Tools.Encryption";

	public Encryption()
	{
		super(DEFAULT_SEED);
	}

	public Encryption(String seed)
	{
		super(seed);
	}
}
