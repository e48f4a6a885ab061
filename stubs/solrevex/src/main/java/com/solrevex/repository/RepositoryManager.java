// Stand-in for the SolreVex host core (not in this repository, served by no registry): access to the repository: walks through folders.
package com.solrevex.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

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

	/** Stores the object at the location (serialized, in the file "<location>.ioo"). */
	public void store(IOObject object, RepositoryLocation location, Operator operator) throws RepositoryException {
		File file = location.getObjectFile();
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new RepositoryException("Cannot store " + location + ": " + e.getMessage(), e);
		}
	}

	static IOObjectEntry objectEntry(RepositoryLocation location) throws RepositoryException {
		IOObject stored = read(location);
		String type = stored instanceof ExampleSet ? "data" : stored instanceof Model ? "model" : "object";
		return new IOObjectEntry() {

			@Override
			public String getName() {
				return location.getObjectFile().getName();
			}

			@Override
			public File getFile() {
				return location.getObjectFile();
			}

			@Override
			public String getType() {
				return type;
			}

			@Override
			public IOObject retrieveData(ProgressListener listener) throws RepositoryException {
				return read(location);
			}
		};
	}

	private static IOObject read(RepositoryLocation location) throws RepositoryException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(location.getObjectFile()))) {
			return (IOObject) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RepositoryException("Cannot read " + location + ": " + e.getMessage(), e);
		}
	}
}
