/*
 * Base type for a condition on one named attribute, with a density that stays NaN until it is set.
 * Subclasses override one of isBoolean, isNominal or isNumerical, and callers test these flags
 * before casting. In this base class, equality and hash depend only on the class and the attribute
 * name, so density never affects them. The nested NumericalIntervalIterator picks the numerical
 * intervals out of a mixed collection.
 */
package com.solrevex.subspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class Interval {

    private final String attributeName;
    
    private double density;
    
    public Interval(String attributeName) {
        if ( attributeName == null || attributeName.isEmpty() )
            throw new IllegalArgumentException("Attribute name can not be null or empty");
        
        // NaN marks a density that has not been computed yet; setDensity replaces it.
        this.density = Double.NaN;
        this.attributeName = attributeName;
    }
    
    public String getAttributeName() {
        return attributeName;
    }
    
    public double getDensity() {
        return density;
    }
    
    public void setDensity(double density) {
        this.density = density;
    }
    
    public boolean isBoolean() {
        return false;
    }
    
    public boolean isNominal() {
        return false;
    }
    
    public boolean isNumerical() {
        return false;
    }
    
    /**
     * The matching intervals are added to a list of its own when it is built, so later changes to
     * the source collection are not seen.
     */
    public static class NumericalIntervalIterator implements Iterable<NumericalInterval> {
        
        private final Collection<NumericalInterval> intervals = new ArrayList<NumericalInterval>();
        
        public NumericalIntervalIterator(Collection<Interval> intervals) {
            for (Interval interval : intervals) {
                if ( interval.isNumerical() )
                    this.intervals.add((NumericalInterval) interval);
            }
        }
        
        @Override
        public Iterator<NumericalInterval> iterator() {
            return intervals.iterator();
        }
        
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	// Comparing classes rather than using instanceof keeps intervals of different subclasses on
	// the same attribute unequal.
	if (getClass() != obj.getClass())
	    return false;
	Interval other = (Interval) obj;
	if (attributeName == null) {
	    if (other.attributeName != null)
		return false;
	} else if (!attributeName.equals(other.attributeName))
	    return false;
	return true;
    }
    
    
    
}
