package org.semanticweb.kaon2;

/**
 * Holds a value together with a flag telling whether it still has to be
 * resolved.
 */
public class LazyBox<F> {
	/**
	 * Whether {@link #evaluate()} still has to resolve {@link #value}.
	 */
	public boolean pending;

	/**
	 * The held value. While {@link #pending} is <code>true</code>,
	 * {@link #evaluate()} replaces it with {@link Deferred#resolve()}.
	 */
	public Deferred<F> value;

	/**
	 * @param pending
	 *            The value for the {@link #pending} flag
	 * @param value
	 *            The contained value
	 */
	public LazyBox(boolean pending, Deferred<F> value) {
		this.pending = pending;
		this.value = value;
	}

	/**
	 * If {@link #pending} is <code>true</code>, this method replaces
	 * {@link #value} with its {@link Deferred#resolve()} result. If
	 * <code>pending</code> is <code>false</code>, this method does nothing.
	 * <code>pending</code> is <code>false</code> after invoking this method.
	 */
	public void evaluate() {
		if (pending) {
			value = value.resolve();
			pending = false;
		}
	}
}
