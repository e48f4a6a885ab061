package com.solrevex.operator.text;

/**
 * The repository entry of a {@link Document} stored in its JSON form (file suffix "rmdoc"); the
 * host's versioned repository makes one for each such file.
 */
public class JsonDocumentEntry {

	private final String name;

	public JsonDocumentEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
