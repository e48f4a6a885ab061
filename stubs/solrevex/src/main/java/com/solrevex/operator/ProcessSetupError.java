// Stand-in for the SolreVex host core (not in this repository, served by no registry): a problem of a process found before it runs.
package com.solrevex.operator;

public interface ProcessSetupError {

	enum Severity {
		INFORMATION, WARNING, ERROR
	}

	Severity getSeverity();

	String getMessage();
}
