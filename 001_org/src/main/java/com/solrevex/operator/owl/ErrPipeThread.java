/*
 * Drains an input stream line by line on its own thread until end of stream, echoing each line to
 * System.err while the static SHOW_MESSAGE flag is set.
 */
package com.solrevex.operator.owl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ErrPipeThread extends Thread {

	/**
	 * Shared by every instance and checked for each line, so when it is false, lines are still
	 * read but dropped.
	 */
	public static boolean SHOW_MESSAGE = true;
	
	private InputStream inStream;
	
	public ErrPipeThread(InputStream is) {
		this.inStream = is;
	}

	@Override
	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(this.inStream));

			for (String line;;) {
				line = reader.readLine();
				if (line != null) {
					if (SHOW_MESSAGE)
						System.err.println(line);
				}
				else
					break;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
