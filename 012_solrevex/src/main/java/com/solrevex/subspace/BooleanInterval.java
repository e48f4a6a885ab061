/*
 * Interval that only names a boolean attribute and reports itself as boolean.
 */
package com.solrevex.subspace;

public class BooleanInterval extends Interval {

    public BooleanInterval(String attributeName) {
	super(attributeName);
    }

    @Override
    public boolean isBoolean() {
	return true;
    }

}
