/*
 * Maps the ordinal of each FMethodCallType constant to a fixed number from 1 to 6, so a switch can
 * use stable case labels whatever the enum's declaration order.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.flogic.FMethodCallType;

class FMethodCallTypeOrdinals {
    static final int [] ordinalMap = new int[FMethodCallType.values().length];
    static {
	// The guard keeps a constant that is absent at run time from failing class initialization; its
	// slot, and any unmapped ordinal, stays 0.
	try {ordinalMap[FMethodCallType.NONINHERITABLE_SCALAR.ordinal()] = 1;} catch (NoSuchFieldError e) {}
	try {ordinalMap[FMethodCallType.NONINHERITABLE_SET_VALUED.ordinal()] = 2;} catch (NoSuchFieldError e) {}
	try {ordinalMap[FMethodCallType.INHERITABLE_SCALAR.ordinal()] = 3;} catch (NoSuchFieldError e) {}
	try {ordinalMap[FMethodCallType.INHERITABLE_SET_VALUED.ordinal()] = 4;} catch (NoSuchFieldError e) {}
	try {ordinalMap[FMethodCallType.SIGNATURE_SCALAR.ordinal()] = 5;} catch (NoSuchFieldError e) {}
	try {ordinalMap[FMethodCallType.SIGNATURE_SET_VALUED.ordinal()] = 6;} catch (NoSuchFieldError e) {}
    }
}
