package com.garrinia.email;

import com.garrinia.logging.Logger;
import com.garrinia.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A TimerTask extension that allows for customised emails to be sent to sets
 * of recipient email accounts.  By providing a recipient mapping, where the name
 * of the recipient is keyed by their email account
 * a custom Email can be generated and sent for each user.  The base email is
 * used for each Email that is sent, then values are replaced
 * on a per user basis.
 *
 */
public class EmailSender extends TimerTask
{
    /**
     * The string in the body that will be replaced by the recipients name.
     */
    private String nameSearchVal = "[[NAME]]";

    /**
     * The string in the body that will be replaced with the recipients email address.
     */
    private String emailSearchVal = "[[EMAIL]]";

    /**
     * A Map that has emailaccount values as the keys, and the
     * Name of the recipient as the values.
     */
    private Map recipients = null;

    /**
     * The SMTP host to use for the emails.
     */
    private String smtpHost = "";

    /** The zip extension for zipped attachments. */
    private String zipExtension = ".gz";

    /** 
     * The text encoding for the message. */
    private String textEncoding = "iso-8859-1";

    /**
     * The email to base all the emails off.
     */
    private Email baseEmail = null;

    /**
     * Used to determine if the body that is sent to the email will be text or HTML,
     * if this is omitted then the body is sent as text only.
     */
    private boolean bodyIsHTML = false;

    /**
     * The logging class that will receive info on the sending of emails.
     */
    private Logger logger = null;

    /**
     * The strings used to replace in the Email prior to sending it.
     * If this value is null then no replacements are done.  If this is specified
     * then the key is the exact string that the mapped value will be replaced
     * by.
     */
    private Map replacements = null;

    /**
     * A boolean variable used to determine if the Timer thread
     * will be run as a daemon or not.
     */
    private boolean isDaemon = false;

    /** The errors that are encountered when sending the email, the
     * keys of the map are the recipient email addresses.  The object
     * stored in the map is an Exception. */
    private Map exceptions = new HashMap();

    /** Set's if this EmailSender should try to send all emails
     * regardless of the result of processing previous emails.  The
     * default action is to stop processing as soon as the first
     * error is encountered. */
    private boolean tryAllUsers = false;

    /**
     * The variable used to determine if this class is initialised
     * or not, an initialised class has been scheduled and therefore
     * the setters have no effect.
     */
    private boolean inited = false;

    /**
     * The Timer instance used to schedule processing for this.
     */
    private Timer timer = null;

    /**
     * Sets whether the Timer that runs this task is a daemon thread.
     */
    public void setRunAsDaemon(boolean isDaemon)
    {
	// Only set if the class isn't initialised.
	if (!inited)
	{
	    // Every setter is ignored once initExecutionTime has run, and ignored without any error.
	    // All configuration must come before scheduling.
	    this.isDaemon = isDaemon;
	}
    }

    /** Set the behaviour of the sender in the event of an error
     * arising.  By setting this value to true you get the sender to keep processing
     * users even if an error is logged.  By default the sender logs an
     * error and stops processing as soon as the first error is logged. 
     *
     * @param val True if all addresses should be attempted, false if
     * only until the first error is encountered.
     */
    public void setTryAllUsers(boolean val)
    {
	// Only set if the class isn't initialised.
	if (!inited)
	{
	    this.tryAllUsers = val;
	}
    }
		    
    /**
     * The zip extension identificator. */
    public String getZipExtension()
    {
	return zipExtension;
    }
		    
    /** Returns the text encoding of the class. */
    public String getTextEncoding()
    {
	return textEncoding;
    }
    
    /**
     * Used to get the smtp host this EmailSender uses. */
    public String getSMTPHost()
    {
	return smtpHost;
    }

    /**
     * Used to determine if the body of the email will be sent as HTML or as text.
     */
    public void setBodyIsHTML(boolean isHTML)
    {
	// Only set if the class isn't initialised.
	if (!inited)
	{
	    bodyIsHTML = isHTML;
	}
    }    

    /**
     * Used to set the extension that identifies gzipped file attachments.
     */
    public void setZipExtension(String zipExtension)
    {
	// Only set if the class isn't initialised.
	if (!inited)
	{
	    this.zipExtension = zipExtension;
	}
    }

    /**
     * A method that allows for the setting of the name value that will be 
     * replaced by the email recipients name.  By default nameSearchVal contains
     * the string [[NAME]].
     *
     * @param nameReplace The new String to replace in the emails.  If this
     * is null then no name replace operation takes place.
     */
    public void setNameReplacement(String nameReplace)
    {
	// Only set if the class isn't initialised.
	if (!inited)
	{
	    nameSearchVal = nameReplace;
	}
    }

    /**
     * A method that allows for the setting of the email value that will be 
     * replaced by the email recipients email.  By default emailSearchVal contains
     * the string [[EMAIL]].
     *
     * @param emailReplace The new String to replace in the emails.  If this
     * is null then no email replace operation takes place.
     */
    public void setEmailReplacement(String emailReplace)
    {
	// Only set if the class isn't initialised.
	if (!inited)
	{
	    emailSearchVal = emailReplace;
	}
    }
    
    /**
     * Used to specify a logger for this class.  The logger will record information
     * on the sending of the emails.
     *
     * @param logger The logger to use.
     */
    public void setLogger(Logger logger)
    {
	// Only set if the class isn't initialised.
	if (!inited)
	{
	    this.logger = logger;
	}
    }

    /**
     * Sets the replacements to use in the email body, the key is the string
     * that will be replaced in the content, the value is what it is replaced with.
     */
    public void setReplacements(Map replacements)
    {
	// Only set if the class isn't initialised.
	if (!inited)
	{
	    this.replacements = replacements;
	}
    }

    /**
     * Used to set the smtp host that will be used for the email sending process.
     *
     * @param smtpHost The host to use.
     */
    public void setSmtpHost(String smtpHost)
    {
	// Only set if the class isn't initialised.
	if (!inited)
	{
	    this.smtpHost = smtpHost;
	}
    }

    /** Specifies the text character encoding for the email.  Defaults to ISO-8859-1. */
    public void setTextEncoding(String textEncoding)
    {
	// Only set if the class isn't initialised.
	if (!inited)
	{
	    this.textEncoding = textEncoding;
	}
    }

    /**
     * Used to set the execution time for the EmailSender instance, at this point the Timer
     * instance is created internally, sending the emails at the specified time.
     *
     * @param date The date to send the Mails at.
     * @exception IllegalStateException Thrown if the base email, recipients or
     * smtp host haven't been set.
     */
    public void initExecutionTime(Date date)
	throws IllegalStateException
    {
	// smtpHost defaults to "" and passes this check. Only a null host is rejected here.
	if (baseEmail == null || recipients == null || smtpHost == null)
	{
	    throw new IllegalStateException("Insufficient data to send emails.");
	}

	// The daemon flag is read here, so setRunAsDaemon only has effect before this call.
	timer = new Timer(isDaemon);
	// A TimerTask can be scheduled only once. A second call throws IllegalStateException from
	// Timer.schedule. A date in the past runs the task at once.
	timer.schedule(this, date);
	// Set the init'd state so no changes can occur.
	inited = true;
    }
    
    /**
     * Sets the email that each sent email is based on.  A copy of the
     * sender, subject, body and attachments is taken.
     *
     * @param baseEmail The email to base the sendings of each email off.
     */
    public void setBaseEmail(Email baseEmail)
    {
	// Only set if the class isn't initialised.
	if (!inited)
	{
	    // Create a copy of the base Email.
	    this.baseEmail = new Email();
	    // Sender, subject, body and attachments are copied. Later changes to the caller's sender,
	    // subject and body strings do not reach this copy.
	    this.baseEmail.setFrom(baseEmail.getFrom());
	    this.baseEmail.setSubject(baseEmail.getSubject());
	    this.baseEmail.setBody(baseEmail.getBody());
	    this.baseEmail.setAttachments(baseEmail.getAttachments());
	}
    }

    /**
     * Set the recipients to send the emails to.
     *
     * @param recipients The map containing the recipients the key being the email account name, the 
     * value being the user name to use in the email.
     */
    public void setRecipients(Map recipients)
    {
	// Only set if the class isn't initialised.
	if (!inited)
	{
	    // The map is kept by reference and read when run executes, not when it is set.
	    this.recipients = recipients;
	}
    }

    /**
     * Returns the errors that arose during email sending.
     *
     * @return The map containing keys of recipient email addresses and values 
     * of the Exception that was thrown when the email was sent.
     */
    public Map getErrors()
    {
	// The live map is returned. It is filled while run executes and is not cleared between runs.
	return exceptions;
    }

    /**
     * Send an email to every recipient from the base email, applying the
     * replacements for each recipient.
     */
    public void run()
    {
	// The timer is no longer needed once the task runs.
	if (timer != null)
	{
	    timer.cancel();
	}
	timer = null;
	
	if (logger != null)
	{
	    // recipients is not null here because initExecutionTime refused to schedule without it.
	    logger.logInformationMessage("About to send emails to Users, there are: " + recipients.size() + " email(s) to send.");
	}

	int sent = 0;
	Iterator iter = recipients.keySet().iterator();
	// The body is captured once before the loop. The loop overwrites baseEmail's body for each
	// recipient, so every recipient must start from this local copy.
	String body = baseEmail.getBody();
	
	if (replacements != null)
	{
	    // Replace the values for each replacement.
	    Iterator rIter = replacements.keySet().iterator();
	    
	    while (rIter.hasNext())
	    {
		String id = (String)rIter.next();
		// Values go through toString, so any object can be used as a replacement.
		String rep = replacements.get(id).toString();
		
		// The general replacements are applied once to the shared body, before the per-recipient
		// address and name. A replacement value that contains [[NAME]] is therefore filled in per
		// recipient.
		body = StringUtils.replaceString(body, id, rep);
	    }
	}

	while (iter.hasNext())
	{
	    String addr = (String)iter.next();
	    String name = (String)recipients.get(addr);
		
	    String t = new String(body);
	    
	    if (emailSearchVal != null)
	    {
		// The address is substituted before the name, so an address that contains the name token
		// has that token replaced too.
		t = StringUtils.replaceString(t, emailSearchVal, addr);
	    }
	    
	    if (nameSearchVal != null)
	    {
		t = StringUtils.replaceString(t, nameSearchVal, name);
	    }

	    // Pause for 2 seconds after every 10 emails sent.
	    if ((sent > 0) && ((sent % 10) == 0))
	    {
		// Only successful sends raise sent. After a failure with tryAllUsers set, the count can
		// stay at a multiple of 10 and the pause repeats. For example, at sent=10 each failing
		// recipient is followed by another 2 second sleep.
		if (logger != null)
		{
		    logger.logInformationMessage("Sent: " + sent + " emails, sleeping for 2 seconds.");
		}

		try 
		{
		    // An interrupted sleep is ignored and sending carries on.
		    Thread.sleep(2000);
		}
		catch(Exception e)
		{
		    // Do nothing.
		}
	    }


	    // The shared baseEmail is reused for every message, with To and Body replaced each time.
	    baseEmail.setTo(addr);
	    baseEmail.setBody(t);
	    
	    try
	    {
		EmailUtils.sendEmail(baseEmail, bodyIsHTML, smtpHost, zipExtension, textEncoding);
		// sent only counts messages that EmailUtils sent without throwing.
		sent++;
	    }
	    catch(Exception e)
	    {
		if (logger != null)
		{
		    logger.logError("Unable to send email", e, null);
		}

		// Errors are keyed by address, so each recipient keeps one exception.
		exceptions.put(addr, e);

		// By default the first failure ends the run, and later recipients are not attempted.
		if (!tryAllUsers)
		{
		    break;
		}
	    }
	}

	if (logger != null)
	{
	    logger.logInformationMessage("Completed email sending, sent: " + sent + " emails to: " + recipients.size() + " email addresses, there were: " + exceptions.size() + " errors during processing.");
	}

	// Setters work again after the run. This same task still cannot be scheduled again, because
	// Timer refuses a task that has already run.
	inited = false;
    }
}
