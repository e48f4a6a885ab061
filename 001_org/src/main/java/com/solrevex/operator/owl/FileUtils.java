/*
 * Static helpers that resolve a File to a URI string or an OWL API IRI, and that delete or test
 * files by name.
 */
package com.solrevex.operator.owl;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

import org.semanticweb.owlapi.model.IRI;

public class FileUtils {

	/**
	 * An existing file gives its file: URI. A missing file whose parent directory exists throws.
	 * When the parent is missing too, the raw path is returned if URI.create accepts it.
	 */
	public static String getFileURI(File file) throws FileNotFoundException {
		File dir = file.getParentFile();

		if (file.exists())
			return file.toURI().toString();
		else if (dir != null && dir.exists()) {
			throw new FileNotFoundException(file.getPath());
		}
		else if (URI.create(file.getPath()) != null)
			return file.getPath();
		else
			throw new FileNotFoundException(file.getPath());
	}

	public static IRI getFileIRI(File file) throws FileNotFoundException {
		return IRI.create(FileUtils.getFileURI(file));
	}

	public static boolean delete(String fileName) {
		File file = new File(fileName);
		return file.delete();
	}

	public static boolean exists(String fileName) {
		File file = new File(fileName);
		return file.exists();
	}

}
