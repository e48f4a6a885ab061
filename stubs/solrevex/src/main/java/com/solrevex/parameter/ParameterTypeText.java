// Stand-in for the SolreVex host core (not in this repository, served by no registry): a parameter holding a longer text of a kind.
package com.solrevex.parameter;

public class ParameterTypeText extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final TextType textType;

	public ParameterTypeText(String key, String description, TextType textType) {
		super(key, description, true);
		this.textType = textType;
	}

	public TextType getTextType() {
		return textType;
	}
}
