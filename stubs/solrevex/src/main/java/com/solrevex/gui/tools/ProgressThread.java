// Stand-in for the SolreVex host core (not in this repository, served by no registry): a named background task of the studio with its progress; tasks run one after another.
package com.solrevex.gui.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.solrevex.tools.ProgressListener;

public abstract class ProgressThread implements Runnable {

	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "progress-thread");
		thread.setDaemon(true);
		return thread;
	});
	private static final List<ProgressThread> QUEUED = new ArrayList<>();
	private static final List<ProgressThread> CURRENT = new ArrayList<>();

	private final String key;
	private int total;
	private int completed;
	private volatile boolean cancelled;

	private final ProgressListener listener = new ProgressListener() {

		@Override
		public void setTotal(int value) {
			total = value;
		}

		@Override
		public void setCompleted(int value) {
			completed = value;
		}

		@Override
		public void complete() {
			completed = total;
		}
	};

	public ProgressThread(String key, boolean showDialog, Object... arguments) {
		this.key = key;
	}

	public String getName() {
		return key;
	}

	public ProgressListener getProgressListener() {
		return listener;
	}

	public int getCompleted() {
		return completed;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel() {
		cancelled = true;
	}

	/** Queues the task; it runs when those before it have ended. */
	public void start() {
		synchronized (QUEUED) {
			QUEUED.add(this);
		}
		EXECUTOR.execute(() -> {
			synchronized (QUEUED) {
				QUEUED.remove(this);
				CURRENT.add(this);
			}
			try {
				run();
			} finally {
				synchronized (QUEUED) {
					CURRENT.remove(this);
				}
			}
		});
	}

	public static List<ProgressThread> getCurrentThreads() {
		synchronized (QUEUED) {
			return new ArrayList<>(CURRENT);
		}
	}

	public static List<ProgressThread> getQueuedThreads() {
		synchronized (QUEUED) {
			return new ArrayList<>(QUEUED);
		}
	}
}
