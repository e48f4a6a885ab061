// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's DataNot: the complement of a data range. */
public class DataNotFactory extends AbstractTerm implements DataNot {
	protected static final InternPool<DataNotFactory> pool = new InternPool<DataNotFactory>();

	protected final DataRange dataRange;

	protected DataNotFactory(DataRange dataRange) {
		this.dataRange = dataRange;
	}

	public static DataNotFactory create(DataRange dataRange) {
		return pool.intern(new DataNotFactory(dataRange));
	}

	public DataRange getDataRange() {
		return dataRange;
	}

	protected Object[] parts() {
		return new Object[] { dataRange };
	}

	/**
	 * The negation is already in NNF only around a Datatype or a DataOneOf. Around any other range
	 * it still has to be pushed inward.
	 */
	public boolean isInNNF() {
		return dataRange instanceof Datatype || dataRange instanceof DataOneOf;
	}

	/**
	 * To push the negation inward, it asks the inner range for its complement NNF instead of
	 * wrapping it.
	 */
	public DataRange getNNF() {
		return isInNNF() ? this : dataRange.getComplementNNF();
	}

	/**
	 * The complement of "not R" is R itself, given in NNF.
	 */
	public DataRange getComplementNNF() {
		return dataRange.getNNF();
	}

	/**
	 * Simplifies the inner range first and then removes a double negation. not(not D) becomes D;
	 * anything else is wrapped again through create.
	 */
	public DataRange getSimplified() {
		DataRange simplified = dataRange.getSimplified();
		return simplified instanceof DataNot ? ((DataNot) simplified).getDataRange() : create(simplified);
	}
}
