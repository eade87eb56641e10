/*
 * Tracks one transfer through its key, its total size and the bytes moved so far. put copies the
 * three values into Parameters under fixed names.
 */
package DrateFen.Tools;

public class MonitoredFileTransfer
{
	private String file_transfer_key = "";
	private long file_size = 0;
	private long bytes_transferred = 0;
	
	public MonitoredFileTransfer(String file_transfer_key, long file_size)
	{
		this.file_size = file_size;
		this.file_transfer_key = file_transfer_key;	  
	}
	
	public void put(Parameters p)
	{
		p.put("file_transfer_key", file_transfer_key);
		p.put("file_size", file_size);
		p.put("bytes_transferred", bytes_transferred);	
	}
	
	public String getFileTransferKey()
	{
		return(file_transfer_key);
	}
	
	public long getFileSize()
	{
		return(file_size);
	}
	
	public long getBytesTransferred()
	{
		return(bytes_transferred);
	}
	
	public void setBytesTransferred(long bytes)
	{
		bytes_transferred = bytes;
	}
	
	public void addBytesTransferred(long bytes)
	{
		// Adds to the running count, while setBytesTransferred replaces it; neither limits the
		// count to file_size.
		bytes_transferred += bytes;
	}
	
}
