// Stand-in for the SolreVex host core (not in this repository, served by no registry): a file name parameter.
package com.solrevex.parameter;

public class ParameterTypeFile extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final String extension;

	public ParameterTypeFile(String key, String description, String extension, boolean optional) {
		super(key, description, optional);
		this.extension = extension;
	}

	public ParameterTypeFile(String key, String description, String extension, boolean optional, boolean expert) {
		this(key, description, extension, optional);
		setExpert(expert);
	}

	public ParameterTypeFile(String key, String description, String extension, String defaultFileName) {
		super(key, description, defaultFileName);
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}
}
