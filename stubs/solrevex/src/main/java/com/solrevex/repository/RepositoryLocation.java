// Stand-in for the SolreVex host core (not in this repository, served by no registry): the place of an entry in a repository. "//Name/a/b" lies in the repository Name, kept in the folder
// <solrevex.repository.root>/Name (by default ~/.solrevex/repositories/Name); an absolute path is that folder; any
// other location is taken from the folder of the operator's process file.
package com.solrevex.repository;

import java.io.File;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

public class RepositoryLocation {

	public static final String PROPERTY_ROOT = "solrevex.repository.root";

	private final String repositoryName;
	private final File file;
	private final String path;

	private RepositoryLocation(String repositoryName, File file, String path) {
		this.repositoryName = repositoryName;
		this.file = file;
		this.path = path;
	}

	public static RepositoryLocation getRepositoryLocation(String location, Operator operator) throws RepositoryException, UserError {
		if (location == null || location.isEmpty()) {
			throw new RepositoryException("No repository location given.");
		}
		if (location.startsWith("//")) {
			String rest = location.substring(2);
			int slash = rest.indexOf('/');
			String name = slash < 0 ? rest : rest.substring(0, slash);
			File root = new File(System.getProperty(PROPERTY_ROOT,
					System.getProperty("user.home") + File.separator + ".solrevex" + File.separator + "repositories"), name);
			return new RepositoryLocation(name, slash < 0 ? root : new File(root, rest.substring(slash + 1)), location);
		}
		if (new File(location).isAbsolute()) {
			return new RepositoryLocation("Folder", new File(location), location);
		}
		File base = operator != null && operator.getProcess() != null && operator.getProcess().getProcessFile() != null
				? operator.getProcess().getProcessFile().getAbsoluteFile().getParentFile() : new File(".");
		return new RepositoryLocation("Process folder", new File(base, location), location);
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	File getFile() {
		return new File(file.getPath() + ".ioo");
	}

	/** The stored entry, or null when nothing is stored there. */
	public Entry locateEntry() throws RepositoryException {
		return getFile().isFile() ? RepositoryManager.entry(this) : null;
	}

	@Override
	public String toString() {
		return path;
	}
}
