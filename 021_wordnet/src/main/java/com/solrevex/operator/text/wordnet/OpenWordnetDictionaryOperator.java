/*
 * Loads a WordNet dictionary either straight from a local directory or by copying every blob in a
 * repository folder into a fresh temporary directory, then delivers it as a WordnetDictionary on
 * the "dictionary" port. doWork picks the path from the source-type category parameter. The
 * repository path fills tempDirectory and tempFiles, and that same list object is handed to the
 * delivered dictionary. processFinished later deletes the copied files and the directory, so it
 * relies on doWork having recorded every file it wrote.
 */
package com.solrevex.operator.text.wordnet;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.RepositoryVisitor;
import com.solrevex.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.List;

public class OpenWordnetDictionaryOperator extends Operator {
	
	/**
	 * Unchecked wrapper that lets an IOException or RepositoryException leave the visitor's visit
	 * method, which declares no checked exceptions; doWork catches it and reports it as user error
	 * 321.
	 */
	private class WordnetIOException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public WordnetIOException(Throwable cause) {
			super(cause);
		}
	}
	public static final String PARAMETER_DICTIONARY_DIRECTORY = "directory";
	public static final String PARAMETER_REPOSITORY_LOCATION = "repository_folder";
 
	/**
	 * Index order must match SOURCE_TYPE_DIRECTORY (0) and SOURCE_TYPE_REPOSITORY (1), because the
	 * category parameter yields the chosen index and doWork switches on it.
	 */
	public static final String[] SOURCE_TYPES = { "directory", "repository folder"	};

	public static final String PARAMETER_SOURCE_TYPE = "resource_type";
	
	public static final int SOURCE_TYPE_DIRECTORY = 0;
	public static final int SOURCE_TYPE_REPOSITORY = 1;

	private OutputPort dictionaryOut = getOutputPorts().createPort("dictionary");
	private static final int TEMP_DIR_ATTEMPTS = 1000;
	/**
	 * Files copied from the repository. doWork replaces this with a new list on each repository
	 * run, and that list is shared with the WordnetDictionary built from them.
	 */
	private LinkedList<File> tempFiles = new LinkedList<File>();
	private File tempDirectory;
	
	public OpenWordnetDictionaryOperator(OperatorDescription description) {
		
		super(description);
		getTransformer().addGenerationRule(dictionaryOut, WordnetDictionary.class);
	}
	
	@Override
	public void processFinished() throws OperatorException{
		// Deletes files in list order until the first failure. After a failure no further deletes
		// are tried, and the list is cleared only when every delete succeeded, so any leftover
		// files stay recorded.
		boolean deleted = true;
		for(File file : tempFiles){
			if(deleted){
				if(!file.delete()){
					deleted = false;
				}
			}
		}
		if(deleted){
			tempFiles.clear();
		}
		// File.delete removes a directory only when it is empty, so this succeeds only if all
		// copied files were removed above.
		if(tempDirectory != null)
			tempDirectory.delete();
		super.processFinished();
	}


	@Override
	public void doWork() throws OperatorException {
		switch (getParameterAsInt(PARAMETER_SOURCE_TYPE)) {
		case SOURCE_TYPE_DIRECTORY:
			File file = getParameterAsFile(PARAMETER_DICTIONARY_DIRECTORY);
			try {
				// The constructor opens and closes the dictionary once as a check. It throws
				// IOException if the dictionary cannot be opened, which becomes user error 321
				// naming the directory.
				dictionaryOut.deliver(new WordnetDictionary(file));
			} catch (MalformedURLException e) {
				throw new OperatorException("Failed to read dictionary file from '" + file + "': " + e, e);
			} catch (IOException e) {
				throw new UserError(this, e, 321, new Object[]{ file, e.getMessage() });
			}
			break;
			case SOURCE_TYPE_REPOSITORY:
				final RepositoryLocation location = getParameterAsRepositoryLocation(PARAMETER_REPOSITORY_LOCATION);
				// A fresh directory per run keeps the copies of different runs apart;
				// createTempDir supplies its unique name.
				tempDirectory = createTempDir();
				tempFiles = new LinkedList<File>();
				RepositoryVisitor<BlobEntry> visitor = new RepositoryVisitor<BlobEntry>() {
					@Override
					public boolean visit(BlobEntry entry) {
						// The file is recorded before it is written, so a partly written file is
						// still in the list that processFinished deletes.
						File tmp_file = new File(tempDirectory + "/" + entry.getName());
						tempFiles.add(tmp_file);
						try (FileOutputStream fos = new FileOutputStream(tmp_file);
								InputStream inputStream = entry.openInputStream()) {
							Tools.copyStreamSynchronously(inputStream, fos, true);
							inputStream.close();
							fos.close();
						} catch (IOException e) {
							throw new WordnetIOException(e);
						}catch (RepositoryException e) {
							throw new WordnetIOException(e);
						}
						return true;
					}
					
				};
				try {
					// The location must resolve to a folder, which the cast assumes. walk then
					// passes the BlobEntry items it finds to the visitor above, which copies each
					// one.
					Folder folder = (Folder) location.locateEntry();
					RepositoryManager.getInstance(getProcess().getRepositoryAccessor()).walk(folder, visitor, BlobEntry.class);
					dictionaryOut.deliver(new WordnetDictionary(tempDirectory, tempFiles));
				} catch (MalformedURLException e) {
					throw new OperatorException("Failed to read dictionary file from '" + tempDirectory + "': " + e, e);
				} catch (IOException e) {
					throw new UserError(this, e, 321, new Object[]{ tempDirectory, e.getMessage() });
				} catch (RepositoryException e) {
					// A failure to locate or walk the repository entry is user error 312 naming
					// the location, while file errors use 321 with the temp directory.
					throw new UserError(this, e, 312, new Object[] { location, e.getMessage() });
				} catch (WordnetIOException e) {
					throw new UserError(this, e, 321, new Object[]{ tempDirectory, e.getMessage() });
				}
				break;
		}
	}

	private File createTempDir() {
		File baseDir = new File(System.getProperty("java.io.tmpdir"));
		// Names look like "<millis>-Open_WordNet_Dictionary-<counter>". mkdir fails when the name
		// already exists, so counters 0 to 999 are tried in turn before an IllegalStateException
		// is thrown.
		String baseName = System.currentTimeMillis() + "-Open_WordNet_Dictionary-";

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
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
	
		// The category defaults to index 0, so the directory source is used unless the user
		// chooses otherwise.
		types.add(new ParameterTypeCategory(PARAMETER_SOURCE_TYPE, "Choose wether to open a directory or a repository entry.", SOURCE_TYPES, SOURCE_TYPE_DIRECTORY, true));

		ParameterTypeFile parameterTypeFile = new ParameterTypeDirectory(PARAMETER_DICTIONARY_DIRECTORY, "Directory containing the Wordnet dictionary", true);
		// Shows the directory parameter only while the source type equals the directory option.
		parameterTypeFile.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SOURCE_TYPE, SOURCE_TYPES, true, SOURCE_TYPE_DIRECTORY));
		types.add(parameterTypeFile);
		parameterTypeFile.setExpert(false);
		
		ParameterTypeRepositoryLocation parameterTypeRepositoryLocation = new ParameterTypeRepositoryLocation(PARAMETER_REPOSITORY_LOCATION, "Repository entry to open", false, true, true);
		parameterTypeRepositoryLocation.setExpert(false);
		// Shows the repository location only while the source type equals the repository folder
		// option.
		parameterTypeRepositoryLocation.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SOURCE_TYPE, SOURCE_TYPES, true, SOURCE_TYPE_REPOSITORY));
		types.add(parameterTypeRepositoryLocation);
		parameterTypeRepositoryLocation.setExpert(false);		
		
		return types;
	}
}
