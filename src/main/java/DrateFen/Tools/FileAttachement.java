package DrateFen.Tools;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Attaches files from disk by name, read only when getAttached runs, and byte arrays added by name.
 */
public class FileAttachement implements EmailAttachement
{
	private List<String> fileNameList;
	private ByteArrayAttachement byteArrays = new ByteArrayAttachement();
	
	public FileAttachement(String fileName)
	{
		fileNameList = new ArrayList<String>(1);
		fileNameList.add(fileName);
	}
	@Override
	public void addAttachment(byte[] data, String fileName)
	{
		byteArrays.addAttachment(data, fileName);
	}

	@Override
	public List<MimeBodyPart> getAttached()
			throws MessagingException
	{
		// Each name gets its own body part, with the file read through a FileDataSource and the
		// full given name used as the attachment name.
		List<MimeBodyPart> attachmentList = new ArrayList<MimeBodyPart>(1);
		for(String fileName: fileNameList)
		{
			MimeBodyPart attached = new MimeBodyPart();
			DataSource source = new FileDataSource(fileName);
			attached.setDataHandler(new DataHandler(source));
			attached.setFileName(fileName);
			attachmentList.add(attached);
		}
		// the byte arrays added by name follow the files
		attachmentList.addAll(byteArrays.getAttached());
		return(attachmentList);
	}

}
