// Stand-in for the Windows serial port driver of javax.comm: the stand-in ports need no driver,
// so initialize has nothing to do.
package com.sun.comm;

public class Win32Driver
{
	public void initialize()
	{
	}
}
