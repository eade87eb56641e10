/*
 * Appends text lines to a file through a PrintWriter opened in append mode with autoflush on. Any
 * failure is printed to System.out and swallowed. If opening fails the writer stays null, and
 * every later write does nothing. close flushes the writer and then nulls both fields.
 */
package DrateFen.Tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile
{
	/**
	 * SimpleDateFormat is not thread-safe: it is shared by every instance, so each line formats with a copy.
	 */
	private final static SimpleDateFormat logfile_date = new SimpleDateFormat("M/d H:mm:ss:SSS");	   

	private String file_name;
	private File log_file = null;
	private PrintWriter log_file_writer = null;
	
	public LogFile(String file_name)
	{
		// An empty path makes the file name resolve against the working directory.
		this("", file_name);
	}
	
	public LogFile(String path, String file_name)
	{
		this.file_name = file_name;
	  		
	  try
	  {
	  	// For example, path "logs" with "a.log" gives logs/a.log.
	  	this.log_file = (path.length() > 0 ? new File(path, file_name) : new File(file_name));
	  }
	  catch(Exception e)
	  {
		  System.out.println("Unable to create LogFile for file '" + file_name);
		  System.out.flush();
	  }
	  	  	  	  
	  if(log_file != null)
	  {
	  	try
	  	{
	  		// The second true turns on autoflush, which PrintWriter applies on println but not on
	  		// print.
	  		log_file_writer = new PrintWriter(new BufferedOutputStream(new FileOutputStream(log_file.getAbsolutePath(), true)), true);	  		    
	  	}
	  	catch(Exception e)
	  	{
	  	  System.out.println("Error creating LogFile PrintWriter for file '" + file_name);	  		    	  	  
	  	  System.out.flush();
	  	}
	  }
	}

	
	public void println(Date now, String line)
	{
		if(log_file_writer != null)
		{
			try
	  	{
				// Gives lines such as "3/7 14:05:09:042: started".
				log_file_writer.println(((SimpleDateFormat) logfile_date.clone()).format(now) + ": "+ line);
			}
	  	catch(Exception x)
	  	{
	  	  System.out.println("Error in LogFile.println: " + x.toString());	  		    	  	  
	  	  System.out.flush();
			}
  	}
	}
	
	
	public void println(String line)
	{
		if(log_file_writer != null)
		{
			try
	  	{
				log_file_writer.println(line);
			}
	  	catch(Exception x)
	  	{
	  	  System.out.println("Error in LogFile.println: " + x.toString());	  		    	  	  
	  	  System.out.flush();
			}
  	}
	}
	
	/**
	 * Output from print stays buffered until a println, flush or close.
	 */
	public void print(String lines)
	{
		if(log_file_writer != null)
		{
			try
	  	{
				log_file_writer.print(lines);
			}
	  	catch(Exception x)
	  	{
	  	  System.out.println("Error in LogFile.print: " + x.toString());	  		    	  	  
	  	  System.out.flush();
			}
  	}
	}
	

	public void flush()
	{
		if(log_file_writer != null)
		{
			try
	  	{
				log_file_writer.flush();
			}
	  	catch(Exception x)
	  	{
	  	  System.out.println("Error in LogFile.flush: " + x.toString());	  		    	  	  
	  	  System.out.flush();
			}
  	}
	}
	
	public void close()
	{
	  log_file = null;
	  
	  if(log_file_writer != null)
	  {
	  	try
	  	{
	  		log_file_writer.flush();
	  		log_file_writer.close();
	  	}
	  	catch(Exception x)
	  	{
	  	  System.out.println("Error in LogFile.close: " + x.toString());
	  	  System.out.flush();
	  	}
	  	log_file_writer = null;	  
	  }
	}
	
	/**
	 * Needs log_file, so it works only before close has nulled the field.
	 */
	public String fileName()
	{
		return(log_file.getAbsolutePath());
	}

	/**
	 * Returns null if the writer could not be opened or if close has run.
	 */
	public java.io.PrintWriter printWriter()
	{
		return(log_file_writer);
	}
	
	
}
