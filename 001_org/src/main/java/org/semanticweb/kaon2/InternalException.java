/*
 * Checked exception with an optional message and cause; it also declares a public, mutable static
 * count field.
 */
package org.semanticweb.kaon2;

public class InternalException extends Exception {

    public static int count;

    public InternalException() {}

    public InternalException(String message) { super(message); }

    public InternalException(String message, Throwable cause) { super(message,cause); }

}
