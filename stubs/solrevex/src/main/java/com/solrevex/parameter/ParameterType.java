// Stand-in for the SolreVex host core (not in this repository, served by no registry): the declaration of one parameter: key, description, default, flags and conditions.
package com.solrevex.parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.solrevex.parameter.conditions.ParameterCondition;

public abstract class ParameterType implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final String description;
	private boolean optional = true;
	private boolean expert;
	private boolean hidden;
	private boolean primary;
	private final List<ParameterCondition> conditions = new ArrayList<>();

	protected ParameterType(String key, String description) {
		this.key = key;
		this.description = description;
	}

	/** Reads the key and description of a type written to XML. */
	protected ParameterType(org.w3c.dom.Element element) {
		this(element.getAttribute("key"), element.getAttribute("description"));
	}

	public boolean isNumerical() {
		return false;
	}

	/** A text telling the values allowed; null when any. */
	public String getRange() {
		return null;
	}

	/** Writes what the type adds to its key and description. */
	protected void writeDefinitionToXML(org.w3c.dom.Element typeElement) {
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	/** The value after an operator was renamed; a value that names no operator stays. */
	public String notifyOperatorRenaming(String oldOperatorName, String newOperatorName, String parameterValue) {
		return parameterValue;
	}

	public abstract Object getDefaultValue();

	public abstract void setDefaultValue(Object defaultValue);

	/** The text form in which a value of this type is stored. */
	public String toString(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	public String getDefaultValueAsString() {
		return toString(getDefaultValue());
	}

	/** Optional when declared so, or when a condition it depends on is not met. */
	public boolean isOptional() {
		if (optional) {
			return true;
		}
		for (ParameterCondition condition : conditions) {
			if (!condition.dependencyMet()) {
				return true;
			}
		}
		return false;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isExpert() {
		return expert;
	}

	public void setExpert(boolean expert) {
		this.expert = expert;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	/** Turns a value read from a process file into the current form; old values are migrated here. */
	public String transformNewValue(String value, String encryptionContext) {
		return value;
	}

	public void registerDependencyCondition(ParameterCondition condition) {
		conditions.add(condition);
	}

	public List<ParameterCondition> getConditions() {
		return conditions;
	}

	@Override
	public String toString() {
		return key;
	}
}
