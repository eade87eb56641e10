/*
 * Collects in-memory byte arrays with their file names and turns them into MIME attachment parts.
 * Each constructor with data, and addAttachment, appends one entry to a shared list; getAttached
 * then builds one MimeBodyPart per entry.
 */
package DrateFen.Tools;

import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

public class ByteArrayAttachement implements EmailAttachement {

	/**
	 * Every part gets this generic binary type, whatever its file name.
	 */
	private static final String MIME_TYPE = "application/octet-stream";
	
	public class ByteArrayInfo {
		public byte[] data;
		public String name;
	}
	
	private List<ByteArrayInfo> byteArrayInfoList = new ArrayList<ByteArrayInfo>(1);
	
	/**
	 * Starts with an empty list, so getAttached returns nothing until addAttachment is called.
	 */
	public ByteArrayAttachement() {}
	
	public ByteArrayAttachement(byte[] data, String name) {
		ByteArrayInfo byteArrayInfo = new ByteArrayInfo();
		byteArrayInfo.data = data;
		byteArrayInfo.name = name;
		byteArrayInfoList.add(byteArrayInfo);
	}
	
	@Override
	public void addAttachment(byte[] data, String name) {
		ByteArrayInfo byteArrayInfo = new ByteArrayInfo();
		byteArrayInfo.data = data;
		byteArrayInfo.name = name;
		byteArrayInfoList.add(byteArrayInfo);
	}
	
	@Override
	public List<MimeBodyPart> getAttached() throws MessagingException {
		List<MimeBodyPart> attachmentList = new ArrayList<MimeBodyPart>(1);
		// Parts come out in the order entries were added.
		for(ByteArrayInfo byteArrayInfo : byteArrayInfoList) {
			MimeBodyPart attached = new MimeBodyPart();
			DataSource source = new ByteArrayDataSource(byteArrayInfo.data, MIME_TYPE);
			attached.setDataHandler(new DataHandler(source));
			attached.setFileName(byteArrayInfo.name);
			attachmentList.add(attached);
		}
		return attachmentList;
	}
}
