// Stand-in for the SolreVex host core (not in this repository, served by no registry): a parameter naming a repository location (an entry, a folder or either).
package com.solrevex.parameter;

public class ParameterTypeRepositoryLocation extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final boolean allowEntries;
	private final boolean allowFolders;

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowFolders,
			boolean optional) {
		super(key, description, optional);
		this.allowEntries = allowEntries;
		this.allowFolders = allowFolders;
	}

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowFolders,
			boolean expert, boolean optional, boolean enforceValidRepositoryEntryName, boolean onlyWriteableLocations) {
		this(key, description, allowEntries, allowFolders, optional);
		setExpert(expert);
	}

	public boolean isAllowEntries() {
		return allowEntries;
	}

	public boolean isAllowFolders() {
		return allowFolders;
	}
}
