package com.solrevex.operator.owl.testgen;

/**
 * A simple test case class. A test case is uniquely identified by the
 * name of the atomic class for which the test case is generated,
 * the URI of the individual that is either a positive or a negative
 * example of the class, and a boolean flag that is true if this
 * is a negative example and false if it is a positive example.
 */
public class SimpleTestCase implements Comparable<SimpleTestCase> {

	/**
	 * The name of the atomic class the test case is generated for.
	 */
	private String className;
	
	/**
	 * The URI of the individual for which the test case is created.
	 */
	private String individual;
	
	/**
	 * A boolean flag that takes a value of <code>true</code> if this
	 * test case is a negative example for the class in question and
	 * <code>false</code> if it is a positive example for that class.
	 */
	private boolean isNeg;
	
	/**
	 * A special test case that is used by the test case computer if it
	 * detects an unsatisfiable ontology, and thus no test cases can 
	 * be generated for the atomic classes in that ontology.
	 */
	public static SimpleTestCase DUMMY = new SimpleTestCase("dummy", "dummy", false);
	
	/**
	 * Creates a new simple test case for the given class and individual.
	 * 
	 * @param className Atomic class the example relates to.
	 * @param individual URI of the individual that is an example of the class.
	 * @param isNeg <code>true</code> if this is a negative example for the class.
	 */
	public SimpleTestCase(String className, String individual, boolean isNeg) {
		// No null check is made here; a null class name or individual makes compareTo throw a
		// NullPointerException once the case is ordered or used as a sorted-map key.
		this.className = className;
		this.individual = individual;
		this.isNeg = isNeg;
	}
	
	/**
	 * Returns the class name related to this test case.
	 * 
	 * @return Atomic class the example relates to.
	 */
	public String getClassName() {
		return className;
	}
	
	/**
	 * Returns the URI of the individual that is targeted by this test case.
	 * 
	 * @return The URI of the individual that is either a positive or negative
	 * example for the class in question.
	 */
	public String getIndividual() {
		return individual;
	}
	
	/**
	 * A boolean flag that takes the value of <code>true</code> if this is a 
	 * negative example for the class in question and <code>false</code> if it
	 * is a positive example.
	 * 
	 * @return <code>true</code> if the test case is a negative class example, 
	 * <code>false</code> if the test case is a positive class example.
	 */
	public boolean isNegative() {
		return isNeg;
	}
	
	/**
	 * Sets the example type of this test case to the given value: a
	 * negative example if set to <code>true</code>, a positive example
	 * if set to <code>false</code>.
	 * 
	 * @param isNeg Is this test case a negative example of the class it is generated
	 * for (or its negation)?
	 */
	public void setNegative(boolean isNeg) {
		// The flag takes part in compareTo, so changing it while the case is a key in a sorted map
		// or set leaves that collection out of order.
		this.isNeg = isNeg;
	}
	
	/**
	 * Compares this test case to another test case to define a proper ordering
	 * of test cases. Compares first the class name, then the individual URI, and
	 * finally the flag indicating whether this test is positive or negative.
	 * Negative test cases are ordered to occur prior to positive test cases with
	 * the same class name and individual URI.
	 */
	public int compareTo(final SimpleTestCase testcase) {
		// Sorted maps treat two cases as the same key exactly when this returns 0, meaning equal
		// class name, individual URI and flag.
		int cmp = className.compareTo(testcase.className);
		if (cmp != 0)
			return cmp;
		cmp = individual.compareTo(testcase.individual);
		if (cmp != 0)
			return cmp;
		// Negative first: ("C", "x", true) sorts before ("C", "x", false).
		if (isNeg && !testcase.isNeg)
			return -1;
		if (!isNeg && testcase.isNeg)
			return 1;
		return 0;
	}
	
}
