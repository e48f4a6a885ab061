package com.garrinia.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class IOUtils
{
	/**
	 * Reads a whole text file (ISO-8859-1, the library's default page charset, so every byte
	 * maps to one char).
	 */
	public static String getFile(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}
}
