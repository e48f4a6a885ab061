// Stand-in for the SolreVex host core (not in this repository, served by no registry): appends the rows of example sets with the same attribute names into one new set.
package com.solrevex.operator.preprocessing.join;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

public class ExampleSetMerge extends Operator {

	public ExampleSetMerge(OperatorDescription description) {
		super(description);
	}

	/** The attributes of the first set, in its order and roles; the rows of all sets in turn, matched by name. */
	public ExampleSet merge(List<ExampleSet> sets) throws OperatorException {
		ExampleSet first = sets.get(0);
		List<Attribute> attributes = new ArrayList<>();
		List<String> roles = new ArrayList<>();
		for (Iterator<AttributeRole> i = first.getAttributes().allAttributeRoles(); i.hasNext();) {
			AttributeRole role = i.next();
			attributes.add(AttributeFactory.createAttribute(role.getAttribute().getName(), role.getAttribute().getValueType()));
			roles.add(role.getSpecialName());
		}
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (ExampleSet set : sets) {
			for (Example example : set) {
				double[] row = new double[attributes.size()];
				for (int i = 0; i < attributes.size(); i++) {
					Attribute target = attributes.get(i);
					Attribute source = set.getAttributes().get(target.getName());
					if (source == null) {
						throw new UserError(this, 925, target.getName());
					}
					double value = example.getValue(source);
					row[i] = target.isNominal() && !Double.isNaN(value)
							? target.getMapping().mapString(source.getMapping().mapIndex((int) value)) : value;
				}
				table.addDataRow(new DoubleArrayDataRow(row));
			}
		}
		ExampleSet merged = table.createExampleSet();
		for (int i = 0; i < attributes.size(); i++) {
			if (roles.get(i) != null) {
				merged.getAttributes().setSpecialAttribute(attributes.get(i), roles.get(i));
			}
		}
		return merged;
	}
}
