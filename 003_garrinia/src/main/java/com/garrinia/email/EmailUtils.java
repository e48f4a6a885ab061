package com.garrinia.email;

import com.garrinia.utils.GZIPFileDataSource;
import com.garrinia.utils.HTMLDataSource;
import com.garrinia.utils.URLDataSource;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * This class is used to generate the actual email.
 *
 */
public class EmailUtils
{
    /**
     * Sends the specified Email, converting its attachments into mime parts.
     * URL and File attachments are added as data, files ending with the zip
     * extension are gzipped, anything else is added as text.
     */
    public static void sendEmail(Email email, boolean bodyIsHTML, String smtpHost, String zipExtension, String textEncoding)
        throws MessagingException
    {
	// A null encoding falls back to ISO-8859-1 for both attachments and body.
	if (textEncoding == null)
	{
	    textEncoding = "iso-8859-1";
	}

	MimeBodyPart[] parts = null;
	Map attachments = email.getAttachments();

	if (attachments != null)
	{
	    // The array is sized to the map, and i advances once per key, so every slot is filled.
	    parts = new MimeBodyPart[attachments.size()];

	    Iterator iter = attachments.keySet().iterator();
	    int i = 0;
	
	    while(iter.hasNext())
	    {
		String name = (String)iter.next();
		MimeBodyPart att = new MimeBodyPart();
		Object bodyPart = attachments.get(name);
		// The attachment's file name is its map key.
		att.setFileName(name);
		parts[i++] = att;

		if (bodyPart instanceof URL)
		{
		    URL u = (URL)bodyPart;
		    // URL attachments are sent as data read from the URL.
		    URLDataSource uf = new URLDataSource(u);

		    att.setDataHandler(new DataHandler(uf));
		}
		else if (bodyPart instanceof File)
		{
		    File f = (File)bodyPart;
		    DataSource ds = new FileDataSource(f);

		    if (zipExtension != null)
		    {
			// Only files whose name ends with the extension are gzipped, for example "data.gz"
			// with ".gz". The match is case sensitive.
			if (f.getName().endsWith(zipExtension))
			{
			    ds = new GZIPFileDataSource(f, zipExtension);
			}
		    }

		    att.setDataHandler(new DataHandler(ds));
		}
		else if (bodyPart instanceof String)
		{
		    att.setText((String)bodyPart, textEncoding);
		}
		else
		{
		    // Any other object is attached as text from toString, in the given encoding.
		    att.setText(bodyPart.toString(), textEncoding);
		}
	    }
	}
	
	// A malformed address throws AddressException, which is a MessagingException, before anything
	// is sent.
	InternetAddress f = new InternetAddress(email.getFrom());
	// Each message goes to exactly one To address.
	InternetAddress[] to = {new InternetAddress(email.getTo())};
	
	sendEmail(f, to, null, email.getSubject(), email.getBody(), parts, bodyIsHTML, smtpHost, textEncoding);
    }


    /**
     * Builds a mime message with the body and attachments and sends it
     * via the specified SMTP host.
     */
    public static void sendEmail(InternetAddress from, InternetAddress[] tolist, InternetAddress[] cclist,
				 String subject, String body, MimeBodyPart[] attachments, boolean bodyIsHTML,
				 String smtpHost, String textEncoding)
        throws MessagingException
        {
            Properties props = new Properties();
            // The SMTP host is passed to the session through the mail.smtp.host property.
            props.put("mail.smtp.host", smtpHost);
            // set this session up to use SMTP for mail transport.
            
            // A session of its own, so each call uses its own SMTP host.
            Session session = Session.getInstance(props, null);
            
            MimeMessage msg = new MimeMessage(session);

            // Set the headers, cc list and to list.
            msg.setFrom(from);
            
            msg.setRecipients(Message.RecipientType.TO, tolist);
            
            if (cclist != null)
            {
                msg.setRecipients(Message.RecipientType.CC, cclist);
            }
            
            msg.setSubject(subject);
            msg.setSentDate(new Date());
            

            // Now build the mime body part for this (usually just text)
            Multipart multi = new MimeMultipart("mixed");
            
            MimeBodyPart main = new MimeBodyPart();
	    
	    if (bodyIsHTML)
	    {
		// Use an HTML data source to set the body so that the
		// content type is set for HTML.
		main.setDataHandler(new DataHandler(new HTMLDataSource(body)));
		// The HTML body is marked 7bit.
		main.setHeader("Content-Transfer-Encoding", "7bit");
	    }
	    else if (textEncoding == null)
	    {
		main.setText(body, "iso-8859-1");
	    }
	    else
	    {
		main.setText(body, textEncoding);
	    }

            // The body is added first so that it leads the multipart, ahead of the attachments.
            multi.addBodyPart(main);

	    if (attachments != null)
	    {

		// Now get the attachments.
		for (int i = 0; i < attachments.length; i++)
		{
		    multi.addBodyPart(attachments[i]);
		}	
	    }

            // Construct the mp MultiPart object with the mime parts in there.
            msg.setContent(multi);

            // Now send the message.
            Transport.send(msg);
        }
}
