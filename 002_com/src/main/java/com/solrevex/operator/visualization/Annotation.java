/*
 * Holds one annotated span of text: a start offset and length, a numeric class, and the first and
 * last example numbers it covers. Annotations sort by start offset, but equality looks only at the
 * example range. So two annotations at different offsets or with different classes can still be
 * equal. clone yields a separate object with all five fields copied.
 */
package com.solrevex.operator.visualization;

public class Annotation implements Comparable {


	private int offsetStart;

	private int length;

	private int annotationClass;

	private int beginExampleNumber;
	
	private int endExampleNumber;


	public Annotation() {

	}

	public Annotation(int offsetStart, int length, int annotationClass, int beginExampleNumber, int endExampleNumber) {
		this.offsetStart = offsetStart;
		this.length = length;
		this.annotationClass = annotationClass;
		this.beginExampleNumber = beginExampleNumber;
		this.endExampleNumber = endExampleNumber;
	}

	public int getAnnotationClass() {
		return annotationClass;
	}

	public void setAnnotationClass(int annotationClass) {
		this.annotationClass = annotationClass;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getOffsetStart() {
		return offsetStart;
	}

	public void setOffsetStart(int offsetStart) {
		this.offsetStart = offsetStart;
	}

	/**
	 * Orders ascending by start offset alone. For example, offsets 5 and 12 give -1 when called on
	 * the first. Equal offsets compare as 0 even when every other field differs.
	 */
	public int compareTo(Object o) {
		Annotation compare = (Annotation) o;
		if (compare.getOffsetStart() > this.getOffsetStart())
			return -1;
		else if (compare.getOffsetStart() < this.getOffsetStart())
			return 1;
		else
			return 0;

	}

	public int getBeginExampleNumber() {
		return beginExampleNumber;
	}

	public void setBeginExampleNumber(int beginExampleNumber) {
		this.beginExampleNumber = beginExampleNumber;
	}

	public int getEndExampleNumber() {
		return endExampleNumber;
	}

	public void setEndExampleNumber(int endExampleNumber) {
		this.endExampleNumber = endExampleNumber;
	}
	
	/**
	 * Shows the example range and then the class, for example 3-7 class: 2.
	 */
	public String toString(){
		return beginExampleNumber+"-"+endExampleNumber+" class: "+getAnnotationClass();
	}

	public boolean equals(Object o) {
		Annotation other = (Annotation) o;
		if (other.beginExampleNumber == beginExampleNumber && other.endExampleNumber == endExampleNumber)
			return true;
		else
			return false;
	}
	
	public Annotation clone(){
		Annotation copy = new Annotation();
		copy.setAnnotationClass(annotationClass);
		copy.setBeginExampleNumber(beginExampleNumber);
		copy.setEndExampleNumber(endExampleNumber);
		copy.setLength(length);
		copy.setOffsetStart(offsetStart);
		return copy;
	}
}
