// Stand-in for the SolreVex host core (not in this repository, served by no registry): what a log message can be written to.
package com.solrevex.tools;

public interface LoggingHandler {

	void log(String message, int level);

	void log(String message);

	void logError(String message);

	void logWarning(String message);
}
