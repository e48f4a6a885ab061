// Stand-in for the SolreVex host core (not in this repository, served by no registry): a list of averagable values, one result of a run.
package com.solrevex.tools.math;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.ResultObjectAdapter;

public abstract class AverageVector extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final List<Averagable> averagesList = new ArrayList<>();

	public int size() {
		return averagesList.size();
	}

	public void addAveragable(Averagable averagable) {
		averagesList.add(averagable);
	}

	public Averagable getAveragable(int index) {
		return averagesList.get(index);
	}

	public Averagable getAveragable(String name) {
		for (Averagable averagable : averagesList) {
			if (averagable.getName().equals(name)) {
				return averagable;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(getClass().getSimpleName()).append(" [");
		for (int i = 0; i < averagesList.size(); i++) {
			result.append(i > 0 ? ", " : "").append(averagesList.get(i));
		}
		return result.append(']').toString();
	}
}
