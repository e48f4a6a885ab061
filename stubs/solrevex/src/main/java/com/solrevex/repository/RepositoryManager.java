// Stand-in for the SolreVex host core (not in this repository, served by no registry): stores objects in the repository (one serialized file per entry) and reads them back.
package com.solrevex.repository;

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

	public static RepositoryManager getInstance(Object context) {
		return INSTANCE;
	}

	public void store(IOObject object, RepositoryLocation location, Operator operator) throws RepositoryException {
		location.getFile().getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(location.getFile()))) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new RepositoryException("Cannot store " + location + ": " + e.getMessage(), e);
		}
	}

	static IOObjectEntry entry(RepositoryLocation location) throws RepositoryException {
		IOObject stored = read(location);
		String type = stored instanceof ExampleSet ? "data" : stored instanceof Model ? "model" : "object";
		return new IOObjectEntry() {

			@Override
			public String getName() {
				return location.getFile().getName();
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
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(location.getFile()))) {
			return (IOObject) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new RepositoryException("Cannot read " + location + ": " + e.getMessage(), e);
		}
	}
}
