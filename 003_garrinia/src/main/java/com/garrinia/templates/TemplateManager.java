package com.garrinia.templates;

import com.garrinia.utils.IOUtils;

import java.io.File;
import java.io.IOException;

/**
 * Hands out text templates kept as files in one directory: the template NAME is the file NAME
 * there. Each call reads the file, so edits show at once.
 */
public class TemplateManager
{
	private final File dir;

	public TemplateManager(File dir)
	{
		this.dir = dir;
	}

	/**
	 * The template's text, or null when there is no such (readable) template.
	 */
	public String getTemplate(String name)
	{
		File f = new File(dir, name);
		if (!f.isFile())
		{
			return null;
		}
		try
		{
			return IOUtils.getFile(f);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
