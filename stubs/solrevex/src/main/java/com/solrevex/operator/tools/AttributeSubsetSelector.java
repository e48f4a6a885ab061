// Stand-in for the SolreVex host core (not in this repository, served by no registry): picks the attributes an operator works on: all, one, a list, or those matching a regular expression.
package com.solrevex.operator.tools;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.EqualTypeCondition;

public class AttributeSubsetSelector {

	public static final String PARAMETER_FILTER_TYPE = "attribute_filter_type";
	public static final String PARAMETER_ATTRIBUTE = "attribute";
	public static final String PARAMETER_ATTRIBUTES = "attributes";
	public static final String PARAMETER_REGULAR_EXPRESSION = "regular_expression";
	public static final String PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES = "include_special_attributes";
	public static final String PARAMETER_INVERT_SELECTION = "invert_selection";
	public static final String[] FILTER_TYPES = { "all", "single", "subset", "regular_expression" };

	private final Operator operator;
	private final InputPort inputPort;

	public AttributeSubsetSelector(Operator operator, InputPort inputPort) {
		this.operator = operator;
		this.inputPort = inputPort;
	}

	public InputPort getInputPort() {
		return inputPort;
	}

	/**
	 * A view of the set with the chosen attributes (the same attribute objects, in their order). Special
	 * attributes stay only when included, or when keepSpecialIfNotIncluded.
	 */
	public ExampleSet getSubset(ExampleSet exampleSet, boolean keepSpecialIfNotIncluded) throws UserError {
		int filterType = operator.getParameterAsInt(PARAMETER_FILTER_TYPE);
		boolean invert = operator.getParameterAsBoolean(PARAMETER_INVERT_SELECTION);
		boolean includeSpecial = operator.getParameterAsBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES);
		Set<String> names = new HashSet<>();
		Pattern pattern = null;
		if (filterType == 1) {
			names.add(operator.getParameterAsString(PARAMETER_ATTRIBUTE));
		} else if (filterType == 2) {
			names.addAll(Arrays.asList(operator.getParameterAsString(PARAMETER_ATTRIBUTES).split("\\|")));
		} else if (filterType == 3) {
			pattern = Pattern.compile(operator.getParameterAsString(PARAMETER_REGULAR_EXPRESSION));
		}
		ExampleSet subset = (ExampleSet) exampleSet.clone();
		for (Iterator<AttributeRole> roles = subset.getAttributes().allAttributeRoles(); roles.hasNext();) {
			AttributeRole role = roles.next();
			String name = role.getAttribute().getName();
			boolean chosen = filterType == 0 || (filterType == 3 ? pattern.matcher(name).matches() : names.contains(name));
			if (filterType != 0 && invert) {
				chosen = !chosen;
			}
			if (role.isSpecial()) {
				chosen = (chosen && includeSpecial) || keepSpecialIfNotIncluded;
			}
			if (!chosen) {
				roles.remove();
			}
		}
		return subset;
	}

	public List<ParameterType> getParameterTypes() {
		ParameterType filter = new ParameterTypeCategory(PARAMETER_FILTER_TYPE, "How the attributes are chosen.",
				FILTER_TYPES, 0);
		ParameterType attribute = new ParameterTypeString(PARAMETER_ATTRIBUTE, "The attribute chosen.", true);
		attribute.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, FILTER_TYPES, true, 1));
		ParameterType attributes = new ParameterTypeString(PARAMETER_ATTRIBUTES, "The attributes chosen, separated by |.", true);
		attributes.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, FILTER_TYPES, true, 2));
		ParameterType expression = new ParameterTypeString(PARAMETER_REGULAR_EXPRESSION, "The names the attributes match.", true);
		expression.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, FILTER_TYPES, true, 3));
		return Arrays.asList(filter, attribute, attributes, expression,
				new ParameterTypeBoolean(PARAMETER_INVERT_SELECTION, "Whether the choice is inverted.", false),
				new ParameterTypeBoolean(PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES, "Whether special attributes may be chosen.", false));
	}
}
