package com.garrinia.email;

import java.util.Map;

/**
 * One e-mail: sender, one recipient, subject, body and attachments (attachment name -&gt; a
 * URL, a File, a String or any object, see EmailUtils).
 */
public class Email
{
	private String from = null;
	private String to = null;
	private String subject = "";
	private String body = "";
	private Map attachments = null;

	public String getFrom()
	{
		return from;
	}

	public void setFrom(String from)
	{
		this.from = from;
	}

	public String getTo()
	{
		return to;
	}

	public void setTo(String to)
	{
		this.to = to;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public Map getAttachments()
	{
		return attachments;
	}

	public void setAttachments(Map attachments)
	{
		this.attachments = attachments;
	}
}
