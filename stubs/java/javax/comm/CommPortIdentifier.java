// Stand-in for javax.comm (the Java Communications API, not served by any registry): each serial
// port COMn is a file named COMn in the folder of the system property comm.port.dir (default
// <java.io.tmpdir>/comm-ports), so a test or a person reads the bytes a printer, cash drawer or
// pole display got. Only the members the service calls are here.
package javax.comm;

import java.io.File;
import java.io.IOException;

public class CommPortIdentifier
{
	private final File file;

	private CommPortIdentifier(File file)
	{
		this.file = file;
	}

	public static CommPortIdentifier getPortIdentifier(String name)
	{
		File folder = new File(System.getProperty("comm.port.dir", new File(System.getProperty("java.io.tmpdir"), "comm-ports").getPath()));
		folder.mkdirs();
		// Any name is accepted; javax.comm throws NoSuchPortException for an unknown port.
		return new CommPortIdentifier(new File(folder, name));
	}

	/** Opens the port for writing; fails when its file can't be written, as a port in use does. */
	public SerialPort open(String owner, int timeout) throws IOException
	{
		return new SerialPort(file);
	}
}
