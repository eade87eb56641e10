/*
 * Supplies attachments as MIME body parts, which Email.send adds after the message body.
 */
package DrateFen.Tools;

import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public interface EmailAttachement {

    /**
     * A MessagingException thrown here is caught and logged by Email.send, and the email is not
     * sent.
     */
    public List<MimeBodyPart> getAttached() throws MessagingException ;

    public void addAttachment(byte[] byteArray, String fileName);
}
