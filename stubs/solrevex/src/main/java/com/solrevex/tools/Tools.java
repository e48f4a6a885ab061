// Stand-in for the SolreVex host core (not in this repository, served by no registry): small helpers of the core.
package com.solrevex.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class Tools {

	public static String getLineSeparator() {
		return System.lineSeparator();
	}

	public static BufferedReader getReader(File file, Charset encoding) throws IOException {
		return Files.newBufferedReader(file.toPath(), encoding);
	}
}
