package com.solrevex.operator.owl;

/** This is a helper thread used to stop an external process if it timed out. */
public class TimeoutThread extends Thread {

	private int timeout;
	private Process process;
	private volatile boolean running;
	
	
	/** Initialize with the timeout and the process */
	public TimeoutThread(int timeout, Process proc) {
		this.timeout = timeout;
		process = proc;
	}
	
	/** Sets that we have finished and that this thread shall shutdown. */
	public void stopRunning() {
		running = false;
	}

	/** True if the process was started, but not yet finished. */
	public boolean isRunning() {
		return running;
	}
		
	/**
	 * Waits up to timeout seconds unless told that we are finished; if still running
	 * afterwards (or when interrupted), the process is destroyed.
	 */
	@Override
	public void run() {
		// Set at start, so isRunning is false until the thread has begun.
		running = true;
		int time = timeout;
		// The timeout counts seconds and the flag is checked once per second. A timeout of zero or
		// less destroys the process at once.
		while(time > 0 && running) {
			try {
				sleep(1000);
				time--;
			} catch(InterruptedException e) {
				// An interrupt ends the wait early, and the process is destroyed below.
				break;
			}
		}
		if(running){
			process.destroy();
			running = false;
		}				
	}
}
