/*
 * Pairs an integer list with a public counter, both starting empty or zero.
 */
package com.solrevex.operator.owl;

import java.util.ArrayList;
import java.util.List;

public class FunctionList {

	public List <Integer> funcs; 
	public int used;

	public FunctionList() {
		super();
		this.funcs = new ArrayList <Integer>();
		this.used = 0;
	}
	
}
