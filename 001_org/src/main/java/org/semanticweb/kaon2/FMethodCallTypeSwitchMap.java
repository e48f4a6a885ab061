/*
 * Table from each FMethodCallType ordinal to a switch case number from 1 to 6, filled once when
 * the class initializes. Ordinals that are given no number stay 0. Each assignment sits in its own
 * try block, so a NoSuchFieldError for one constant skips only that entry and leaves the rest
 * filled.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.flogic.FMethodCallType;

/**
 * Maps each <code>FMethodCallType</code> ordinal to its case number in switch statements.
 */
class FMethodCallTypeSwitchMap {
    /**
     * Sized by the enum's constant count, so every ordinal is a valid index.
     */
    static final int[] caseNumbers=new int[FMethodCallType.values().length];

    static {
        try {
            // For example, if NONINHERITABLE_SCALAR has ordinal 0, caseNumbers[0] becomes 1.
            caseNumbers[FMethodCallType.NONINHERITABLE_SCALAR.ordinal()]=1;
        } catch (NoSuchFieldError e) {
        }
        try {
            caseNumbers[FMethodCallType.NONINHERITABLE_SET_VALUED.ordinal()]=2;
        } catch (NoSuchFieldError e) {
        }
        try {
            caseNumbers[FMethodCallType.INHERITABLE_SCALAR.ordinal()]=3;
        } catch (NoSuchFieldError e) {
        }
        try {
            caseNumbers[FMethodCallType.INHERITABLE_SET_VALUED.ordinal()]=4;
        } catch (NoSuchFieldError e) {
        }
        try {
            caseNumbers[FMethodCallType.SIGNATURE_SCALAR.ordinal()]=5;
        } catch (NoSuchFieldError e) {
        }
        try {
            caseNumbers[FMethodCallType.SIGNATURE_SET_VALUED.ordinal()]=6;
        } catch (NoSuchFieldError e) {
        }
    }
}
