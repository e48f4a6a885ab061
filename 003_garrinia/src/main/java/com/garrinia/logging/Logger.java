package com.garrinia.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes information and error messages, one line each with a time stamp, to a stream
 * (standard error unless another is given). An error also prints its exception's stack trace.
 */
public class Logger
{
	private final PrintStream out;

	public Logger()
	{
		this(System.err);
	}

	public Logger(PrintStream out)
	{
		this.out = out;
	}

	public void logInformationMessage(String message)
	{
		out.println(stamp() + " INFO " + message);
	}

	/**
	 * @param context what the error happened to, or null
	 */
	public void logError(String message, Throwable t, Object context)
	{
		out.println(stamp() + " ERROR " + message + (context == null ? "" : " [" + context + "]")
			+ (t == null ? "" : ": " + t));
		if (t != null)
		{
			t.printStackTrace(out);
		}
	}

	private static String stamp()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
