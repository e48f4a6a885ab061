package org.semanticweb.kaon2;

import java.io.Serializable;
import java.util.Random;

/** Random identifier whose two highest bits carry the primary and secondary flags.
 */
public final class UniqueKey implements Serializable {

    private static final long serialVersionUID=691206254298824667L;

    protected static final Random random = new Random();
    protected static final long valueMask = 0x3fffffffffffffffl;
    protected static final long signBit = 0x8000000000000000l;
    protected static final long secondBit = 0x4000000000000000l;

    protected final long bits;

    /** Creates a new random identifier
     * @param primary if true, the first bit of the identifier is set to 1, otherwise to 0
     * @param secondary if true, the second bit of the identifier is set to 1, otherwise to 0
     */
    public UniqueKey(boolean primary, boolean secondary) {
		long val = random.nextLong();
		val = val & valueMask;
		if (primary) val = val | signBit;
		if (secondary) val = val | secondBit;
		bits = val;
    }

    /** Checks if the identifier is primary
     * @return true, if the first bit of the identifier is set to 1, false otherwise
     */
    public boolean isPrimary() {
		long bit = bits & signBit;
		return (bit==0) ? false : true;
    }

    /** Checks if the identifier is secondary
     * @return true, if the second bit of the identifier is set to 1, false otherwise
     */
    public boolean isSecondary() {
		long bit = bits & secondBit;
		return (bit==0) ? false : true;
    }

    @Override
    public boolean equals(Object o) {
		if (this==o) return true;
		if (!(o instanceof UniqueKey)) return false;
		UniqueKey oid = (UniqueKey)o;
		return bits==oid.bits;
    }

    @Override
    public int hashCode() {
		return (int)bits;
    }

}
