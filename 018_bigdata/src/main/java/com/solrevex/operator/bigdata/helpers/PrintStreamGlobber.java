package com.solrevex.operator.bigdata.helpers;

import com.solrevex.operator.Operator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Stands in for System.out or System.err while an operator runs: everything still goes to the
 * original stream, and each finished line is also logged by the operator (as an error for stderr).
 */
public class PrintStreamGlobber extends PrintStream {

	private final PrintStream original;
	private final Operator operator;
	private final boolean isError;
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public PrintStreamGlobber(PrintStream original, Operator operator, boolean isError) {
		super(original, true);
		this.original = original;
		this.operator = operator;
		this.isError = isError;
	}

	@Override
	public synchronized void write(int b) {
		original.write(b);
		collect(b);
	}

	@Override
	public synchronized void write(byte[] buf, int off, int len) {
		original.write(buf, off, len);
		for (int i = off; i < off + len; i++) {
			collect(buf[i]);
		}
	}

	private void collect(int b) {
		if (b == '\n') {
			String text = line.toString().replace("\r", "");
			line.reset();
			if (isError) {
				operator.logError(text);
			} else {
				operator.logNote(text);
			}
		} else {
			line.write(b);
		}
	}
}
