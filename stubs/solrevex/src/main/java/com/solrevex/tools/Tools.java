// Stand-in for the SolreVex host core (not in this repository, served by no registry): small helpers of the core.
package com.solrevex.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class Tools {

	/** Replaces the characters HTML gives a meaning: &amp;, &lt;, &gt; and the double quote. */
	public static String escapeHTML(String text) {
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The classpath folder of the core's resources. */
	public static final String RESOURCE_PREFIX = "com/solrevex/resources/";

	/** A resource of the core's resource folder on the classpath, or null. */
	public static URL getResource(String name) {
		return Tools.class.getClassLoader().getResource(RESOURCE_PREFIX + name);
	}

	/** Copies all of the input to the output; closes the output when asked. */
	public static void copyStreamSynchronously(InputStream in, OutputStream out, boolean closeOutputStream)
			throws IOException {
		try {
			in.transferTo(out);
			out.flush();
		} finally {
			if (closeOutputStream) {
				out.close();
			}
		}
	}

	/** Equal, or both null. */
	public static boolean equals(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}

	public static String getLineSeparator() {
		return System.lineSeparator();
	}

	public static BufferedReader getReader(File file, Charset encoding) throws IOException {
		return Files.newBufferedReader(file.toPath(), encoding);
	}
}
