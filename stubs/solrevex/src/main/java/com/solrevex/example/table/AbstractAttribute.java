// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of attribute kinds, keeping the statistics registered for them.
package com.solrevex.example.table;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Statistics;

public abstract class AbstractAttribute extends Attribute {

	private static final long serialVersionUID = 1L;

	private List<Statistics> statistics = new ArrayList<>();

	protected AbstractAttribute(String name, int valueType) {
		super(name, valueType, null);
	}

	/** A copy sharing the column; the statistics list is copied. */
	protected AbstractAttribute(AbstractAttribute other) {
		super(other.getName(), other.getValueType(), null);
		setTableIndex(other.getTableIndex());
		this.statistics = new ArrayList<>(other.statistics);
	}

	public void registerStatistics(Statistics statistics) {
		this.statistics.add(statistics);
	}

	public List<Statistics> getAllStatistics() {
		return statistics;
	}
}
