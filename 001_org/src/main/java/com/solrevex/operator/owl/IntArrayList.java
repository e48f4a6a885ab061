/*
 * Wraps a list of int arrays as a result object whose toString reports how many arrays there are
 * and the smallest, largest and average array length.
 */
package com.solrevex.operator.owl;

import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.tools.Tools;

import java.util.List;

public class IntArrayList extends ResultObjectAdapter {
	
	private static final long serialVersionUID = 1996105240336182892L;
	
	private List <int[]> intArrays;
	
	/**
	 * Keeps the caller's list itself, so later changes to it affect size and toString.
	 */
	public IntArrayList(List <int[]> intArrays) {
		super();
		this.intArrays = intArrays;
	}
	
	public void setIntArrayList(List <int[]> intArrays) {
		this.intArrays = intArrays;
	}

	public List <int[]> getIntArrayList() {
		return intArrays;
	}
	
	public int size() {
		return intArrays.size();
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Number of integer arrays = ");
		result.append(intArrays.size());
		result.append(Tools.getLineSeparator());
		// Statistics are written only for a non-empty list, which avoids calling get(0) on an
		// empty list and dividing by zero.
		if (intArrays.size() > 0) {
			int minSize = intArrays.get(0).length;
			int maxSize = intArrays.get(0).length;
			// The running total is a double so that the average keeps its fraction: arrays of
			// length 2 and 3 give 2.5.
			double avgSize = intArrays.get(0).length;
			for (int i=1; i<intArrays.size(); i++) {
				avgSize += intArrays.get(i).length;
				if (intArrays.get(i).length < minSize)
					minSize = intArrays.get(i).length;
				if (intArrays.get(i).length > maxSize)
					maxSize = intArrays.get(i).length;
			}
			avgSize /= intArrays.size();
			result.append("Maximum size of arrays = ");
			result.append(maxSize);
			result.append(Tools.getLineSeparator());
			result.append("Minimum size of arrays = ");
			result.append(minSize);
			result.append(Tools.getLineSeparator());
			result.append("Average size of arrays = ");
			result.append(avgSize);
			result.append(Tools.getLineSeparator());
		}
		return result.toString();
	}
	
}
