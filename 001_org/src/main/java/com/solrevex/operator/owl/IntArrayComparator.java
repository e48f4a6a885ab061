/*
 * Orders int arrays by length, shorter first, then element by element. For example {9} comes
 * before {0,0}, and {1,5} before {2,0}.
 */
package com.solrevex.operator.owl;

import java.util.Comparator;

public class IntArrayComparator implements Comparator <int[]> {

	@Override
	public int compare(int[] arg0, int[] arg1) {
		if (arg0.length == arg1.length) {
			for (int i=0; i<arg0.length; i++) {
				int relation = arg0[i] - arg1[i];
				if (relation != 0)
					return relation;
			}
			return 0;
		}
		else
			return arg0.length - arg1.length;
	}
	
}
