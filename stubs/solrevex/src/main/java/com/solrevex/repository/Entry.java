// Stand-in for the SolreVex host core (not in this repository, served by no registry): an entry of the repository: a folder or a stored object.
package com.solrevex.repository;

import java.io.File;

public interface Entry {

	String getName();

	/** The file or folder that holds the entry in the stand-in's file-system repository. */
	File getFile();

	/** "data" for an example set, "model" for a model, "object" for any other stored object, "blob" for a file. */
	default String getType() {
		return "blob";
	}
}
