// Stand-in for the SolreVex host core (not in this repository, served by no registry): small helpers of the core.
package com.solrevex.tools;

public class Tools {

	/** Copies the whole stream; closes the output stream when asked. */
	public static void copyStreamSynchronously(java.io.InputStream in, java.io.OutputStream out, boolean closeOutputStream)
			throws java.io.IOException {
		try {
			in.transferTo(out);
		} finally {
			if (closeOutputStream) {
				out.close();
			}
		}
	}

	public static String getLineSeparator() {
		return System.lineSeparator();
	}
}
