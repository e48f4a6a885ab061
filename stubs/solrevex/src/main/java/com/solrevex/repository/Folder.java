// Stand-in for the SolreVex host core (not in this repository, served by no registry): a folder of the repository; here a directory.
package com.solrevex.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Folder implements Entry {

	private final File directory;

	public Folder(File directory) {
		this.directory = directory;
	}

	@Override
	public String getName() {
		return directory.getName();
	}

	@Override
	public File getFile() {
		return directory;
	}

	/** The sub-folders and stored objects, sorted by name. */
	public List<Entry> getEntries() throws RepositoryException {
		File[] files = directory.listFiles();
		if (files == null) {
			throw new RepositoryException("Cannot read folder " + directory);
		}
		Arrays.sort(files);
		List<Entry> entries = new ArrayList<>();
		for (File file : files) {
			entries.add(file.isDirectory() ? new Folder(file) : new BlobEntry(file));
		}
		return entries;
	}
}
