// Stand-in for the SolreVex host core (not in this repository, served by no registry): a text parameter offered a list of values; other text is allowed when editable.
package com.solrevex.parameter;

public class ParameterTypeStringCategory extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final String[] values;
	private final boolean editable;

	public ParameterTypeStringCategory(String key, String description, String[] values, String defaultValue,
			boolean editable) {
		super(key, description);
		this.values = values;
		this.editable = editable;
		setDefaultValue(defaultValue);
	}

	public String[] getValues() {
		return values;
	}

	public boolean isEditable() {
		return editable;
	}
}
