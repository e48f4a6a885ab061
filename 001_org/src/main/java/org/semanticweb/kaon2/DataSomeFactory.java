// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.elements.*;

/** The fragment's DataAll (the factory's dataAll makes it): every value of the data properties lies in a data range. */
public class DataSomeFactory extends AbstractDescription implements DataAll {
	/**
	 * Every instance is made in of() and passed through this pool.
	 */
	protected static final InternPool<DataSomeFactory> pool = new InternPool<DataSomeFactory>();

	protected final DataRange dataRange;
	/**
	 * A list, so the order of the properties counts toward equality: [p, q] and [q, p] give
	 * different objects.
	 */
	protected final List<DataProperty> dataProperties;

	protected DataSomeFactory(DataRange dataRange, List<DataProperty> dataProperties) {
		this.dataRange = dataRange;
		this.dataProperties = dataProperties;
	}

	/**
	 * Copies the caller's list before interning, so later changes to that list cannot alter a
	 * pooled object. Both create overloads come through here.
	 */
	public static DataSomeFactory of(DataRange dataRange, List<DataProperty> dataProperties) {
		return pool.intern(new DataSomeFactory(dataRange, new ArrayList<DataProperty>(dataProperties)));
	}

	public static DataSomeFactory create(DataRange dataRange, List<DataProperty> dataProperties) {
		return of(dataRange, dataProperties);
	}

	public static DataSomeFactory create(DataRange dataRange, DataProperty... dataProperties) {
		return of(dataRange, Arrays.asList(dataProperties));
	}

	public DataRange getDataRange() {
		return dataRange;
	}

	public List<DataProperty> getDataProperties() {
		return dataProperties;
	}

	protected Object[] parts() {
		return new Object[] { dataRange, dataProperties };
	}

	/**
	 * Whether it is in NNF depends only on the range; the property list plays no part.
	 */
	public boolean isInNNF() {
		return dataRange.isInNNF();
	}

	/**
	 * Rebuilds the object around the range's NNF and keeps the same properties.
	 */
	public Description getNNF() {
		return of(dataRange.getNNF(), dataProperties);
	}

	/**
	 * Hands the range's complement NNF and the same property list to DataSomeDescription.of.
	 */
	public Description getComplementNNF() {
		return DataSomeDescription.of(dataRange.getComplementNNF(), dataProperties);
	}

	/**
	 * Simplifies only the range, then rebuilds the object through of().
	 */
	public Description getSimplified() {
		return of(dataRange.getSimplified(), dataProperties);
	}
}
