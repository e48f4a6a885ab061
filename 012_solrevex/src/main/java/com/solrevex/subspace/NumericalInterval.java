/*
 * Half-open range [left, right) on a numerical attribute, used to test values and to find adjacent
 * intervals. The endpoints are fixed at construction, and left may not exceed right. Two intervals
 * are neighbours when one's right endpoint exactly equals the other's left. Ordering compares left
 * endpoints only, while equality requires the same class, the same attribute and identical
 * endpoints.
 */
package com.solrevex.subspace;

import java.io.Serializable;

public class NumericalInterval extends Interval implements Comparable<NumericalInterval>, Serializable {

    private static final long serialVersionUID = 2678824587721771848L;

    public static enum Direction {
        LEFT, RIGHT
    }

    private final double left;
    private final double right;

    public NumericalInterval(String attributeName, double left, double right) {
        super(attributeName);

        // Equal endpoints are allowed, which gives an interval that contains no value.
        if (left > right)
            throw new IllegalArgumentException("Left endpoint can not be bigger than right endpoint in an interval");

        this.left = left;
        this.right = right;
    }

    @Override
    public boolean isNumerical() {
        return true;
    }

    public boolean neighborOf(NumericalInterval interval) {
        return neighbor(interval, Direction.LEFT) || neighbor(interval, Direction.RIGHT);
    }

    /**
     * LEFT asks whether the given interval sits directly to the left of this one; for example,
     * [0,5) is the LEFT neighbour of [5,10). The endpoints are compared with exact ==, so any
     * rounding difference breaks adjacency.
     */
    public boolean neighbor(NumericalInterval interval, Direction direction) {
        switch (direction) {
            case LEFT:
                return getLeft() == interval.getRight();
            case RIGHT:
                return getRight() == interval.getLeft();
            default:
                return false;
        }
    }

    public boolean contains(double value) {
        // Example: [18,30) contains 18 but not 30, so two adjacent intervals never both contain
        // the same value.
        return value >= getLeft() && value < getRight();
    }

    public double getEndpoint(Direction direction) {
        switch (direction) {
            case LEFT:
                return left;
            case RIGHT:
                return right;
            default:
                return Double.NaN;
        }
    }

    public double getLeft() {
        return getEndpoint(Direction.LEFT);
    }

    public double getRight() {
        return getEndpoint(Direction.RIGHT);
    }

    public boolean equalAttribute(NumericalInterval interval) {
        return interval.getAttributeName().equals(getAttributeName());
    }

    @Override
    public String toString() {
        return "(" + getLeft() + " < " + getAttributeName() + " < " + getRight() + ")";
    }

    @Override
    public int compareTo(NumericalInterval o) {
        // Region's merging relies on this ordering by left endpoint. Two intervals with the same
        // left endpoint compare as equal even when their right endpoints differ.
        return Double.compare(getLeft(), o.getLeft());
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + getAttributeName().hashCode();
	// Endpoints are truncated to int for hashing, so 1.2 and 1.7 hash alike. equals still compares
	// the exact values, which keeps hashing consistent with equality.
	result = prime * result + ((int) this.left);
	result = prime * result + ((int) this.right);
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	NumericalInterval other = (NumericalInterval) obj;
        if (!getAttributeName().equals(other.getAttributeName()))
            return false;
	if (left != other.left || right != other.right)
            return false;
        return true;
    }

}
