package com.solrevex.operator.preprocessing.ie.features.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * A path from the root of a tree down to a node: the child index taken at each step, and the label
 * reached.
 */
public class Path implements Cloneable {

	private List<Integer> path = new ArrayList<Integer>();

	private List<String> labels = new ArrayList<String>();

	public Path() {
	}

	public void addPoint(int childIndex, String label) {
		path.add(childIndex);
		labels.add(label);
	}

	public List<Integer> getPath() {
		return path;
	}

	public List<String> getLabels() {
		return labels;
	}

	@Override
	public Path clone() {
		Path clone = new Path();
		clone.path = new ArrayList<Integer>(path);
		clone.labels = new ArrayList<String>(labels);
		return clone;
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
