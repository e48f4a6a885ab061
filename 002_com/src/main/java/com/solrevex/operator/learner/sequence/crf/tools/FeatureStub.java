package com.solrevex.operator.learner.sequence.crf.tools;

/**
 * The label-free part of a CRF feature: which attribute (name, position relative to the current
 * token, length) holds which value. Attribute names of feature attributes read name_relPos[_len],
 * e.g. "w_-1" (the attribute w of the previous token) or "w_0_3". Stubs order by their string form.
 */
public class FeatureStub implements Comparable<FeatureStub> {

	private String name;

	private Integer relPosition;

	private Integer length = -1;

	private String value;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setRelPosition(Integer relPosition) {
		this.relPosition = relPosition;
	}

	public Integer getRelPosition() {
		return relPosition;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public Integer getLength() {
		return length;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** A copy; null for null. */
	public static FeatureStub clone(FeatureStub stub) {
		if (stub == null) {
			return null;
		}
		FeatureStub clone = new FeatureStub();
		clone.name = stub.name;
		clone.relPosition = stub.relPosition;
		clone.length = stub.length;
		clone.value = stub.value;
		return clone;
	}

	/** The parts of a name name_relPos[_len], or null where the name is not of that form. */
	private static String[] parts(String attributeName) {
		if (attributeName == null || !attributeName.contains("_")) {
			return null;
		}
		String[] parts = attributeName.split("_");
		if (parts.length < 2 || parts.length > 3) {
			return null;
		}
		try {
			for (int i = 1; i < parts.length; i++) {
				Integer.parseInt(parts[i]);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return parts;
	}

	public static String getName(String attributeName) {
		String[] parts = parts(attributeName);
		return parts == null ? null : parts[0];
	}

	public static Integer getRelPosition(String attributeName) {
		String[] parts = parts(attributeName);
		return parts == null ? null : Integer.valueOf(parts[1]);
	}

	public static Integer getLength(String attributeName) {
		String[] parts = parts(attributeName);
		return parts == null || parts.length < 3 ? null : Integer.valueOf(parts[2]);
	}

	/** The name of the same attribute at the current token: "w_-1_3" gives "w_0_3". */
	public static String convert2NonRelativeName(String attributeName) {
		String[] parts = parts(attributeName);
		if (parts == null) {
			return attributeName;
		}
		return parts[0] + "_0" + (parts.length == 3 ? "_" + parts[2] : "");
	}

	public int compareTo(FeatureStub other) {
		return toString().compareTo(other.toString());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof FeatureStub && toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/** name_relPos_len=value, e.g. "w_-1_-1=John". */
	@Override
	public String toString() {
		return name + "_" + relPosition + "_" + length + "=" + value;
	}
}
