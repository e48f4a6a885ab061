// Stand-in for the SolreVex host core (not in this repository, served by no registry): told when a process starts, pauses, resumes or stops.
package com.solrevex;

public interface ProcessStateListener {

	void started(Process process);

	void paused(Process process);

	void resumed(Process process);

	void stopped(Process process);
}
