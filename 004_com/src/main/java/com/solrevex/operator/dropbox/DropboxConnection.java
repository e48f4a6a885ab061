package com.solrevex.operator.dropbox;

import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxEntry;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.solrevex.SolreVexVersion;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * The configurable holding a Dropbox connection.
 * </p>
 *
 */
public class DropboxConnection extends AbstractConfigurable {
	
	/**
	 * Every single file in Dropbox is accessible by SolreVex through a pathname similiar
	 * to the regular file handling. This is the root name of the Dropbox folder used in
	 * these path names.
	 */
	public static final String DROPBOX_FOLDER_NAME = "/Dropbox";
	
	/**
	 * The separator used within Dropbox path names. This separator is used regardless
	 * of the operating system.
	 */
	public static final String DROPBOX_FILE_SEPARATOR = "/";
	
	/**
	 * This is the client instance. It is null as long as there is no valid connection to Dropbox,
	 * which is true right after the system was started.
	 */
	private DbxClient client;
	
	/**
	 * The cache for the first level of the remote Dropbox directory. The cache is valid until
	 * it is cleared.
	 */
	private List<RemoteFile> listOfFirstLevelFiles;
	
	/**
	 * The cache for the last Dropbox subfolders. This cache contains only files, if there was
	 * a connection to Dropbox established already.
	 */
	private List<RemoteFile> listOfLastFiles;
	
	/**
	 * The cache for the last name of the Dropbox subfolder, which is accepted by the
	 * remote file view of Dropbox.
	 */
	private String lastFolderName;
	
	/**
	 * This is used to synchronize the accesses to the private attributes:
	 * the client and the caches, so that the application is thread-safe.
	 */
	private Object LOCK = new Object();

	
	
	/**
	 * Clears the cached remote file lists if a connection is established.
	 */
	public void clearCache() {
		// getFiles fills the caches only while a client exists, so without one there is nothing to
		// clear.
		if (isConnected()) {
			synchronized (LOCK) {
				this.listOfFirstLevelFiles = null;
				this.lastFolderName = null;
				this.listOfLastFiles = null;
			}
		}
	}
	
	/**
	 * Returns true if the connection is established. This indicates also that the
	 * access token is valid.
	 * @return true if Dropbox connection is established
	 */
	public boolean isConnected() {
		// client is assigned only after getAccountInfo succeeded, so non-null means the token was
		// accepted when the client was created.
		return this.client != null;
	}
	
	
	/**
	 * Creates a valid Dropbox client connection instance ready to use. If there exists
	 * already one valid instance, that one will be replaced by the new instance.
	 * 
	 * @throws DbxException if the access token is not valid
	 */
	public DbxClient createClient() throws DbxException {
		synchronized(LOCK) {
			DbxRequestConfig config = createConfig();
			DbxClient tmpClient = new DbxClient(config, getParameter(DropboxConnectionConfigurator.PARAMETER_ACCESS_TOKEN));
			// This round trip validates the token. If it throws, the previously stored client
			// stays in place.
			tmpClient.getAccountInfo();
			this.client = tmpClient;
			return this.client;
		}
	}
	
	/**
	 * Returns null if there is no established connection at this moment.
	 * @return the client instance or null
	 */
	public DbxClient getClientInstance() {
		return this.client;
	}
	
	/**
	 * Creates a request configuration which informs the Dropbox server about the
	 * application during the authentication step.
	 */
	public static DbxRequestConfig createConfig() {
		SolreVexVersion version = new SolreVexVersion();
		// The client identifier is "SolreVex/" plus the long version, and the locale is the
		// default locale string, e.g. "en_US".
		return new DbxRequestConfig("SolreVex/" + version.getLongVersion(), Locale.getDefault().toString());
	}
	
	@Override
	public String getTypeId() {
		return DropboxConnectionConfigurator.TYPE_ID;
	}
	
	
	/**
	 * This method returns a list of {@link RemoteFile RemoteFile} objects registered in the
	 * given path on the Dropbox service. The path must not be null or empty and exist on the
	 * service. 
	 * 
	 * @param path the remote directory name
	 * @return the list of remote files, which are located in the given path
	 * @throws DbxException if an error occurs during the connection with the Dropbox service
	 * or the remote path does not exist
	 */
	public List<RemoteFile> getFiles(String path) throws DbxException {
		// A blank path raises IllegalArgumentException before the lock is taken, not a
		// DbxException.
		if (path == null || "".equals(path.trim())) {
			throw new IllegalArgumentException("path must not be null or empty!");
		}
		
		synchronized(LOCK) {
			if (this.client == null) {
				// Without a client the result is an empty list rather than an error, and nothing
				// is cached.
				return Collections.emptyList();
			}
			
			// The root listing and the most recent subfolder listing are cached separately. Moving
			// between "/" and one subfolder does not evict either. The cached list itself is
			// returned, so callers share it.
			if ("/".equals(path) && this.listOfFirstLevelFiles != null) {
				return this.listOfFirstLevelFiles;
			} else if (path.equals(this.lastFolderName) && this.listOfLastFiles != null)
				return this.listOfLastFiles;
			
			LinkedList<RemoteFile> files = new LinkedList<RemoteFile>();
			DbxEntry.WithChildren listing = this.client.getMetadataWithChildren(path);
			for (DbxEntry child : listing.children) {
				// Child paths get the DROPBOX_FOLDER_NAME prefix, e.g. "/docs/a.txt" becomes
				// "/Dropbox/docs/a.txt". This matches the view's root directory, and the view
				// strips the prefix again when normalizing.
				RemoteFile fileToAdd = new RemoteFile(DROPBOX_FOLDER_NAME + child.path);
				if (child instanceof DbxEntry.Folder) {
					fileToAdd.setDirectoryProperty(true);
				} else {
					fileToAdd.setDirectoryProperty(false);
					// Only files carry a modification time and size; folders leave them unset.
					fileToAdd.setLastModified(((DbxEntry.File)child).lastModified.getTime());
					fileToAdd.setSizeInBytes(((DbxEntry.File)child).numBytes);
				}
				files.add(fileToAdd);
			}
			// Only one subfolder listing is kept: listing another subfolder replaces the previous
			// one.
			if ("/".equals(path)) {
				this.listOfFirstLevelFiles = files;
			} else {
			this.lastFolderName = path;
			this.listOfLastFiles = files;
			}
			return files;
		}
		
	}
	
	/**
	 * Tests whether the access token is valid or not.
	 */
	private TestConfigurableAction testAction = new TestConfigurableAction() {

		@Override
		public ActionResult doWork() {
			ActionResult.Result result = null;
			String message = null;
			
			String accessToken = getParameter(DropboxConnectionConfigurator.PARAMETER_ACCESS_TOKEN);
			// A null or empty token fails without contacting Dropbox.
			if (accessToken != null && !accessToken.isEmpty()) {
				try {
					// On success this also installs the new client on the connection, so later
					// lookups reuse it.
					createClient();
					result = ActionResult.Result.SUCCESS;
					message = I18N.getGUIMessage("configurable.action.dropbox.test_connection.success.label");
				} catch (DbxException e) {
					result = ActionResult.Result.FAILURE;
					message = I18N.getGUIMessage("configurable.action.dropbox.test_connection.failure.label", e.getMessage());
				}
			} else {
				result = ActionResult.Result.FAILURE;
				message = I18N.getGUIMessage("configurable.action.dropbox.test_connection.empty_access_token.failure.label");
			}
			return new SimpleActionResult(message, result);
		}
	};
	
	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}
}
