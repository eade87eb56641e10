// Stand-in for javax.comm's SerialPort (see CommPortIdentifier): what is written to the port is
// appended to the port's file.
package javax.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SerialPort
{
	private final OutputStream out;

	SerialPort(File file) throws IOException
	{
		out = new FileOutputStream(file, true);
	}

	public OutputStream getOutputStream()
	{
		return out;
	}

	public void close()
	{
		try {
			out.close();
		} catch (IOException e) {
			// already closed by the caller's stream
		}
	}
}
