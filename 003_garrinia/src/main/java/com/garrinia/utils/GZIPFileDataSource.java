package com.garrinia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import javax.activation.DataSource;
import javax.activation.FileTypeMap;

/**
 * Hands out the unpacked content of a gzip file: the name and the content type are those of
 * the file without its zip extension ("report.txt.gz" with ".gz" gives "report.txt",
 * text/plain).
 */
public class GZIPFileDataSource implements DataSource
{
	private final File file;
	private final String name;

	public GZIPFileDataSource(File file, String zipExtension)
	{
		this.file = file;
		String n = file.getName();
		if (zipExtension != null && n.endsWith(zipExtension))
		{
			n = n.substring(0, n.length() - zipExtension.length());
		}
		name = n;
	}

	public InputStream getInputStream() throws IOException
	{
		return new GZIPInputStream(new FileInputStream(file));
	}

	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException("Read only: " + file);
	}

	public String getContentType()
	{
		return FileTypeMap.getDefaultFileTypeMap().getContentType(name);
	}

	public String getName()
	{
		return name;
	}
}
