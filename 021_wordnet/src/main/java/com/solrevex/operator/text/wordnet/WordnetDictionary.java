/*
 * Wraps a JWI dictionary rooted at a directory and manages temporary copies of its files. Each
 * constructor checks once that the dictionary opens, then leaves it closed; getDictionary opens it
 * on demand and registers a process listener that closes it when the process ends. Serialization
 * writes the bytes of every regular file in the directory, and reading recreates them in a new
 * temporary directory before rebuilding the dictionary. Temporary files are tracked both per
 * instance, for deletion in finalize, and in a static list that a shutdown hook deletes.
 */
package com.solrevex.operator.text.wordnet;

import com.solrevex.Process;
import com.solrevex.ProcessListener;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;

import edu.mit.jwi.Dictionary;
import edu.mit.jwi.IDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class WordnetDictionary extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private static final int TEMP_DIR_ATTEMPTS = 1000;

	private static final int COPY_BUFFER_SIZE = 8192;

	/**
	 * Transient, so it is not serialized; readObject rebuilds it from the recreated files.
	 */
	private transient IDictionary dict;
	private transient File dictionaryDirectory; 

	private List<File> tempFiles = new LinkedList<File>();
	private File tempDirectory;	
	/**
	 * Closes dict when the process ends. Because it is transient, readObject has to create it
	 * again.
	 */
	private transient ProcessListener listener = createListener();

	private ProcessListener createListener() {
		return new ProcessListener(){
		@Override
		public void processStarts(Process process) {}
		@Override
		public void processStartedOperator(Process process, Operator op) {}
		@Override
		public void processFinishedOperator(Process process, Operator op) {}
		@Override
		public void processEnded(Process process) {
			if(dict.isOpen()){
				dict.close();
				LogService.getRoot().log(Level.INFO, "Wordnet dictionary is closed.", process);
			}
			// Unregistering resets registered, so the next getDictionary call in a later process
			// registers the listener again.
			unregisterProcessListener(process);
		}
		
		};
	}
	
	/**
	 * Prevents the same listener from being added twice while the dictionary is reopened within
	 * one process.
	 */
	private boolean registered = false;

	public void registerProcessListener(Process process) {
		if(!registered){
			process.getRootOperator().addProcessListener(listener);
			registered = true;
		}
	}

	public void unregisterProcessListener(Process process){
		process.getRootOperator().removeProcessListener(listener);	
		registered = false;
	}

	/**
	 * JVM-wide list of every temp file and directory that any instance created; the shutdown hook
	 * below deletes whichever still exist.
	 */
	private static final List<File> TEMP_FILES = Collections.synchronizedList(new LinkedList<File>());
	static {
		Runtime.getRuntime().addShutdownHook(new Thread("temp-file-deleter") {
			@Override
			public void run() {
				System.gc();
				try {
					Thread.sleep(75);	
				} catch (InterruptedException e) {}
				// Each instance adds its directory after its files, so a directory is only
				// attempted after its contents, when it can be empty.
				for (File file : TEMP_FILES) {
					if (file.exists()) {
						if (!file.delete()) {
							System.err.println("Could not delete " +file);
						}
					}
				}
			}
		});
	}


	/**
	 * Constructor.
	 * @throws IOException
	 */
	public WordnetDictionary(File directory) throws IOException {
		dict = new Dictionary(directory);
		dictionaryDirectory = directory;
		// An unopenable directory throws IOException here, so no instance exists for a bad
		// directory.
		testIfDictionaryPresent(directory);

	}

	private void testIfDictionaryPresent(File directory) throws IOException {
		// simple rooting test
		dict.open();
		// On success the finally block closes the dictionary again, so getDictionary must reopen
		// it before use.
		try {
			if (!dict.isOpen()) {
				throw new IOException("Could not open dictionary from directory " + directory);
			}
		} finally {
			dict.close();
		}
	}	
	
	public WordnetDictionary(File tempDirectory, LinkedList<File> tempFiles) throws IOException {
		dict = new Dictionary(tempDirectory);
		dictionaryDirectory = tempDirectory;
		for (File file : tempFiles) {
			file.deleteOnExit();
		}
		tempDirectory.deleteOnExit();
		// Besides deleteOnExit, the files join the static list so the shutdown hook also removes
		// them. The list kept below is the operator's own object, so deletions and clears done on
		// either side are seen by both.
		TEMP_FILES.addAll(tempFiles);
		TEMP_FILES.add(tempDirectory);
		this.tempDirectory = tempDirectory;
		this.tempFiles = tempFiles;

		testIfDictionaryPresent(tempDirectory);
	}

	public IDictionary getDictionary(Process process) throws IOException{
		// Opens only when closed, and ties the later close to the end of the given process through
		// the listener.
		if(!dict.isOpen()){
			dict.open();
			LogService.getRoot().log(Level.INFO, "Wordnet dictionary is opened.", process);
			registerProcessListener(process);
		}
		return dict;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		// Only regular files directly in the directory are written: first their count, then name,
		// length and raw bytes for each. readObject reads back exactly this layout.
		File[] files = dictionaryDirectory.listFiles(File::isFile);
		stream.writeInt(files.length);
		FileInputStream in = null;
		for(File child : files){
			if(".".equals(child.getName())
					|| "..".equals(child.getName())){
				continue; // Ignore the self and parent aliases.
			}
			stream.writeUTF(child.getName());
			stream.writeLong(child.length());
			
			try{
				in = new FileInputStream(child);
				Tools.copyStreamSynchronously(in, stream, false);
			} catch (IOException e) {
				throw e;
			} finally {
				if(in != null)
					in.close();
			}
			
		}
	}

	private File createTempDir() {
		File baseDir = new File(System.getProperty("java.io.tmpdir"));
		String baseName = System.currentTimeMillis() + "-Read_WordNet_Dictionary_from_Repository-";

		for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
			File tempDir = new File(baseDir, baseName + counter);
			if (tempDir.mkdir()) {
				return tempDir;
			}
		}
		throw new IllegalStateException("Failed to create directory within "
				+ TEMP_DIR_ATTEMPTS + " attempts (tried "
				+ baseName + "0 to " + baseName + (TEMP_DIR_ATTEMPTS - 1) + ')');
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		tempFiles = new LinkedList<File>();

		// Each deserialized copy gets its own new temp directory, so its files never collide with
		// those of the source instance.
		tempDirectory = createTempDir();

		int numberOfFiles = stream.readInt();
		for(int idx = 0; idx < numberOfFiles; idx++){
			String name = stream.readUTF();
			long fileLength = stream.readLong();
			// A negative length cannot come from writeObject and would break the byte count below,
			// so it is rejected.
			if (fileLength < 0) {
				throw new InvalidObjectException("Invalid length " + fileLength + " of dictionary file " + name);
			}

			File tmp_file = new File(tempDirectory, name);
			// Names whose canonical parent is not the temp directory, such as "a/b" or "../b", are
			// rejected, so every file lands directly inside it.
			if (!isInsideDirectory(tmp_file, tempDirectory)) {
				throw new InvalidObjectException("Invalid dictionary file name: " + name);
			}
			tmp_file.deleteOnExit();
			TEMP_FILES.add(tmp_file);	
			tempFiles.add(tmp_file);

			OutputStream fileOutputStream = null;

			try{
				fileOutputStream = new FileOutputStream(tmp_file);
				// The buffer holds at most 8192 bytes. For a 20000-byte file the loop reads chunks
				// of 8192, 8192 and 3616, and a zero-length file gets an empty buffer and skips
				// the loop.
				byte[] buf = new byte[(int) Math.min(fileLength, COPY_BUFFER_SIZE)];
				long remaining = fileLength;
				while (remaining > 0) {
					int n = (int) Math.min(remaining, buf.length);
					// readFully either reads n bytes or throws EOFException, so a truncated stream
					// cannot silently produce a short file.
					stream.readFully(buf, 0, n);
					fileOutputStream.write(buf, 0, n);
					remaining -= n;
				}
			} catch (IOException e) {
				throw e;
			} finally {
				if(fileOutputStream != null)
					fileOutputStream.close();
			}
		}

		TEMP_FILES.add(tempDirectory);
		tempDirectory.deleteOnExit();
		this.dictionaryDirectory = tempDirectory;
		// Field initializers do not run when this class is deserialized, so the listener is
		// created here and registered keeps its default of false.
		listener = createListener();
		dict = new Dictionary(dictionaryDirectory);
		testIfDictionaryPresent(this.dictionaryDirectory);
	}

	private static boolean isInsideDirectory(File file, File directory) throws IOException {
		// Compares canonical paths, which resolve ".." and symbolic links before the parent is
		// checked.
		return directory.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
	}

	public File getDictionaryDirectory() {
		return dictionaryDirectory;
	}

	@Override
	protected void finalize() throws Throwable {

		dict.close();

		Thread.sleep(50);

		// A failed delete only logs a warning; the static list still holds the file for the
		// shutdown hook.
		for(File file : tempFiles){
			if(file.exists()) {

				if(!file.delete()){
					LogService.getRoot().log(Level.WARNING, "Could not delete temp file " +file);
				}
			}
		}

		tempFiles.clear();

		if(tempDirectory != null && tempDirectory.exists() ){
			if(!tempDirectory.delete()){
				LogService.getRoot().log(Level.WARNING, "Could not delete temp directory " + tempDirectory);
			}
		}

		super.finalize();
	}


	@Override
	public String toString() {
		String string = "WordNet Dictionary";

		if (this.dictionaryDirectory != null) {
			string += " located at " + this.dictionaryDirectory;
		} else {
			string += " located at <Unknown>";
		}

		return string;
	}
}
