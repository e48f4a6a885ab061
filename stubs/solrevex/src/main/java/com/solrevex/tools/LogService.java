// Stand-in for the SolreVex host core (not in this repository, served by no registry): the studio log, written to stderr through java.util.logging.
package com.solrevex.tools;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogService implements LoggingHandler {

	public static final int MINIMUM = 0;
	public static final int STATUS = 3;
	public static final int INIT = 4;
	public static final int NOTE = 5;
	public static final int WARNING = 6;
	public static final int ERROR = 7;
	public static final int FATAL = 8;

	private static final Logger ROOT = Logger.getLogger("com.solrevex");
	private static final LogService GLOBAL = new LogService();

	public static Logger getRoot() {
		return ROOT;
	}

	public static LogService getGlobal() {
		return GLOBAL;
	}

	public void log(String message, int level) {
		ROOT.log(level >= ERROR ? Level.SEVERE : level >= WARNING ? Level.WARNING : Level.INFO, message);
	}

	public void log(String message) {
		log(message, NOTE);
	}

	public void logError(String message) {
		log(message, ERROR);
	}

	public void logWarning(String message) {
		log(message, WARNING);
	}
}
