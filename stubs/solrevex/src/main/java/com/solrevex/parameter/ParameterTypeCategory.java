// Stand-in for the SolreVex host core (not in this repository, served by no registry): a choice among fixed categories; it reads as the chosen index.
package com.solrevex.parameter;

public class ParameterTypeCategory extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final String[] categories;

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultIndex) {
		super(key, description);
		this.categories = categories;
		setDefaultValue(defaultIndex);
	}

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultIndex,
			boolean expert) {
		this(key, description, categories, defaultIndex);
		setExpert(expert);
	}

	public String[] getValues() {
		return categories;
	}

	/** The categories, comma separated. */
	@Override
	public String getRange() {
		return String.join(", ", categories);
	}

	public String getCategory(int index) {
		return categories[index];
	}

	/** The default index is stored as its category name. */
	@Override
	public String toString(Object value) {
		if (value instanceof Integer && (Integer) value >= 0 && (Integer) value < categories.length) {
			return categories[(Integer) value];
		}
		return super.toString(value);
	}

	/** The index of a category name, or of a number given as text; -1 when neither. */
	public int getIndex(String value) {
		for (int i = 0; i < categories.length; i++) {
			if (categories[i].equals(value)) {
				return i;
			}
		}
		try {
			int index = Integer.parseInt(value.trim());
			return index >= 0 && index < categories.length ? index : -1;
		} catch (NumberFormatException | NullPointerException e) {
			return -1;
		}
	}
}
