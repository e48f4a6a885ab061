/*
 * Wraps one HTML string as a read-only activation DataSource whose type and name stay fixed
 * whatever the text holds.
 */
package com.garrinia.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.activation.DataSource;

/**
 * An HTML text as a text/html data source (ISO-8859-1 bytes).
 */
public class HTMLDataSource implements DataSource
{
	private final String html;

	public HTMLDataSource(String html)
	{
		this.html = html;
	}

	public InputStream getInputStream() throws IOException
	{
		// Each call encodes afresh and gives a new stream from the start; characters outside
		// ISO-8859-1 become '?'.
		return new ByteArrayInputStream(html.getBytes(StandardCharsets.ISO_8859_1));
	}

	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException("Read only HTML data source.");
	}

	public String getContentType()
	{
		return "text/html";
	}

	public String getName()
	{
		return "html";
	}
}
