// Stand-in for the SolreVex host core (not in this repository, served by no registry): the place of a repository entry. The stand-in's repository
// is the file system: "//Local Repository/a/b" lies below the folder named by the system property
// solrevex.repository (default ~/.solrevex/repository); a relative location lies below the folder of the
// process file, as a process's own repository folder would.
package com.solrevex.repository;

import java.io.File;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

public class RepositoryLocation {

	public static final String REPOSITORY_PREFIX = "//";

	private final String location;
	private final File file;

	private RepositoryLocation(String location, File file) {
		this.location = location;
		this.file = file;
	}

	public static RepositoryLocation getRepositoryLocation(String location, Operator operator) throws UserError {
		File file;
		if (location.startsWith(REPOSITORY_PREFIX)) {
			int slash = location.indexOf('/', REPOSITORY_PREFIX.length());
			File root = new File(System.getProperty("solrevex.repository",
					new File(System.getProperty("user.home"), ".solrevex/repository").getPath()));
			file = slash < 0 ? root : new File(root, location.substring(slash + 1));
		} else {
			file = new File(location);
			if (!file.isAbsolute() && operator != null && operator.getProcess() != null
					&& operator.getProcess().getProcessFile() != null) {
				file = new File(operator.getProcess().getProcessFile().getAbsoluteFile().getParentFile(), location);
			}
		}
		return new RepositoryLocation(location, file);
	}

	/** The name of the repository: the first part of a "//Name/.." location, else "Local Repository". */
	public String getRepositoryName() {
		if (location.startsWith(REPOSITORY_PREFIX)) {
			int slash = location.indexOf('/', REPOSITORY_PREFIX.length());
			return slash < 0 ? location.substring(REPOSITORY_PREFIX.length())
					: location.substring(REPOSITORY_PREFIX.length(), slash);
		}
		return "Local Repository";
	}

	/** The file that holds an object stored here (RepositoryManager.store). */
	File getObjectFile() {
		return new File(file.getPath() + ".ioo");
	}

	/** The folder or stored object at this place, or null when there is none. */
	public Entry locateEntry() throws RepositoryException {
		if (getObjectFile().isFile()) {
			return RepositoryManager.objectEntry(this);
		}
		if (file.isDirectory()) {
			return new Folder(file);
		}
		return file.isFile() ? new BlobEntry(file) : null;
	}

	@Override
	public String toString() {
		return location;
	}
}
