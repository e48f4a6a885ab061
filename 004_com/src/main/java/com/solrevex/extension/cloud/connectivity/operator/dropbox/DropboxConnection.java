/*
 * Keeps a Dropbox API client built from the configured access token and serves folder listings as
 * RemoteFile lists for the remote file browser. createClient builds a client and checks it by
 * fetching account info. The client is stored only after that check passes. getFiles lists a
 * folder through the stored client and caches two results: the root listing and the most recently
 * listed other folder. Client creation, cache reads, cache writes and clearing all synchronize on
 * one lock object. The embedded test action calls createClient and turns the outcome into a
 * localized success or failure result.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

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

public class DropboxConnection extends AbstractConfigurable {

    /**
     * Prefixed to each child's Dropbox path to form RemoteFile names, so "/a/b.txt" becomes
     * "/Dropbox/a/b.txt". DropboxFileSystemView strips this first segment again to rebuild the
     * Dropbox path.
     */
    public static final String DROPBOX_FOLDER_NAME = "/Dropbox";
    public static final String DROPBOX_FILE_SEPARATOR = "/";

    /**
     * Null until createClient succeeds; isConnected and getFiles treat null as not connected.
     */
    private DbxClient client;

    /**
     * The files in the first level
     */
    private List<RemoteFile> listOfFirstLevelFiles;

    /**
     * The name of the last queried folder. Used for caching.
     */
    private String lastFolderName;

    /**
     * The last list of files in {@link #lastFolderName}
     */
    private List<RemoteFile> listOfLastFiles;

    /**
     * Shared by createClient, clearCache and getFiles, so the client and the three cache fields
     * change under the same monitor.
     */
    private Object LOCK = new Object();

    /**
     * Fails without contacting Dropbox when the token is null or empty. Otherwise success means
     * createClient's account check passed, so a successful test also replaces the stored client.
     * On a DbxException, the exception's message is inserted into the failure text.
     */
    private TestConfigurableAction testAction = new TestConfigurableAction() {

        @Override
        public ActionResult doWork() {
            ActionResult.Result result = null;
            String message = null;

			String accessToken = getParameter(DropboxConnectionConfigurator.PARAMETER_ACCESS_TOKEN);
			if (accessToken != null && !accessToken.isEmpty()) {
				try {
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

	/**
	 * Drops all cached listings so the next getFiles call queries Dropbox again. Without a client
	 * it does nothing, because getFiles returns an empty list before reading the cache anyway.
	 */
	public void clearCache() {
		if (isConnected()) {
			synchronized (LOCK) {
				listOfFirstLevelFiles = null;
				lastFolderName = null;
				listOfLastFiles = null;
			}
		}
	}

	public boolean isConnected() {
		return client != null;
	}

    public DbxClient createClient() throws DbxException {

        // The client is assigned only after getAccountInfo returns, so a bad token leaves any
        // earlier client in place and the DbxException reaches the caller.
        synchronized (LOCK) {

            DbxRequestConfig config = createConfig();
            DbxClient tmpClient = new DbxClient(config, getParameter(DropboxConnectionConfigurator.PARAMETER_ACCESS_TOKEN));

            // Test access
            tmpClient.getAccountInfo();

            client = tmpClient;
        }

        return client;
    }

    public DbxClient getClientInstance() {
        return client;
    }

    /**
     * The client identifier is "SolreVex/" followed by the long version. The locale is the JVM
     * default, e.g. "en_US".
     */
    public static DbxRequestConfig createConfig() {
        // DropboxOAuth uses this too, so the auth flow and the API calls send the same identifier
        // and locale.
        SolreVexVersion version = new SolreVexVersion();
        return new DbxRequestConfig("SolreVex/" + version.getLongVersion(), Locale.getDefault().toString());
    }

    @Override
    public String getTypeId() {
        return DropboxConnectionConfigurator.TYPE_ID;
    }

    /**
     * Root "/" is served from listOfFirstLevelFiles; any other path is served from listOfLastFiles
     * only if it equals lastFolderName exactly. For example, listing "/a", then "/b", then "/a"
     * again queries Dropbox three times, while "/" stays cached throughout. Cached lists are
     * returned as the same object on every hit.
     */
    public List<RemoteFile> getFiles(String path) throws DbxException {
        if (path == null || "".equals(path.trim())) {
            throw new IllegalArgumentException("path must not be null or empty!");
        }
        synchronized (LOCK) {
            if (client == null) {
                return Collections.<RemoteFile>emptyList();
            }
            /**
             * Check if we have the result cached
             */
            if (DROPBOX_FILE_SEPARATOR.equals(path) && listOfFirstLevelFiles != null) {
                return listOfFirstLevelFiles;
            } else if (path.equals(lastFolderName) && listOfLastFiles != null) {
                return listOfLastFiles;
            }

            LinkedList<RemoteFile> files = new LinkedList<RemoteFile>();
            // Each child is mapped to a RemoteFile. Folders are only flagged as directories; files
            // also get their modification time in milliseconds and their byte count.
            DbxEntry.WithChildren listing = client.getMetadataWithChildren(path);
            // A null listing leaves the list empty, and that empty result is still cached below.
            if (listing != null) {
                for (DbxEntry child : listing.children) {
                    RemoteFile fileToAdd = new RemoteFile(DROPBOX_FOLDER_NAME + child.path);

                    if (child instanceof DbxEntry.Folder) {
                        fileToAdd.setDirectoryProperty(true);
                    } else {
                        fileToAdd.setDirectoryProperty(false);
                        fileToAdd.setLastModified(((DbxEntry.File) child).lastModified.getTime());
                        fileToAdd.setSizeInBytes(((DbxEntry.File) child).numBytes);
                    }

                    files.add(fileToAdd);
                }
            }

            // The root has its own slot, so browsing deeper folders never evicts it. Every other
            // folder overwrites the single last-folder slot.
            if (DROPBOX_FILE_SEPARATOR.equals(path)) {
                listOfFirstLevelFiles = files;
            } else {
                lastFolderName = path;
                listOfLastFiles = files;
            }

            return files;
        }
    }

    @Override
    public TestConfigurableAction getTestAction() {
        return testAction;
    }
}
