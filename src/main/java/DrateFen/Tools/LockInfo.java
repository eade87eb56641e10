package DrateFen.Tools;

/**
 * Why a system lock was not granted, with the lock row that stood in the way when there is one.
 */
public class LockInfo
{
	private final String message;
	private final DBRecord lock_record;

	public LockInfo()
	{
		this(null, null);
	}

	public LockInfo(String message)
	{
		// A message with no lock row; the record stays null.
		this(null, message);
	}

	public LockInfo(DBRecord lock_record, String message)
	{
		this.lock_record = lock_record;
		this.message = message;
	}
}
