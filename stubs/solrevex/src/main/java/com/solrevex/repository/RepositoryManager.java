// Stand-in for the SolreVex host core (not in this repository, served by no registry): access to the repository: walks through folders.
package com.solrevex.repository;

public class RepositoryManager {

	private static final RepositoryManager INSTANCE = new RepositoryManager();

	/** The stand-in has one file-system repository and ignores the accessor. */
	public static RepositoryManager getInstance(RepositoryAccessor accessor) {
		return INSTANCE;
	}

	/** Shows the visitor every entry of the class below the folder, depth first, until it answers false. */
	public <T extends Entry> void walk(Entry folder, RepositoryVisitor<T> visitor, Class<T> entryClass)
			throws RepositoryException {
		walkFolder(folder, visitor, entryClass);
	}

	private <T extends Entry> boolean walkFolder(Entry entry, RepositoryVisitor<T> visitor, Class<T> entryClass)
			throws RepositoryException {
		if (entryClass.isInstance(entry) && !visitor.visit(entryClass.cast(entry))) {
			return false;
		}
		if (entry instanceof Folder) {
			for (Entry child : ((Folder) entry).getEntries()) {
				if (!walkFolder(child, visitor, entryClass)) {
					return false;
				}
			}
		}
		return true;
	}
}
