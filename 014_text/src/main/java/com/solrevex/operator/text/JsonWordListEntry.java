package com.solrevex.operator.text;

/**
 * The repository entry of a {@link WordList} stored in its JSON form (file suffix "rmwordlist");
 * the host's versioned repository makes one for each such file.
 */
public class JsonWordListEntry {

	private final String name;

	public JsonWordListEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
