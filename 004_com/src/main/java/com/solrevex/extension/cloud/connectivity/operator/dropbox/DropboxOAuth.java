/*
 * Implements the no-redirect OAuth 2 flow. startOAuth builds the web auth object and returns the
 * authorization URL for the user to open. endOAuth exchanges the code the user pastes back for an
 * access token, which getToken then returns. endOAuth must follow startOAuth on the same instance
 * because it uses the webAuth stored there.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuthNoRedirect;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.parameter.OAuthMechanism;
import com.solrevex.tools.I18N;

import java.io.IOException;

public class DropboxOAuth implements OAuthMechanism {
	
	private final String appKey = "YOUR_APP_KEY";  
	private final String appSecretKey = "YOUR_APP_SECRET";
	
	private String accessToken;
	private DbxWebAuthNoRedirect webAuth;
	
	@Override
	public String startOAuth() {
		DbxAppInfo appInfo = new DbxAppInfo(appKey, appSecretKey);
        DbxRequestConfig config = DropboxConnection.createConfig();
		webAuth = new DbxWebAuthNoRedirect(config, appInfo);
		return webAuth.start();
	}

	@Override
	public String endOAuth(String code) {
		String failMessage = null;
		if (code != null) {
			try {
				DbxAuthFinish finish = webAuth.finish(code);
				accessToken = finish.accessToken;
			} catch (DbxException e) {
				String errorMessage = e.getMessage();
				ObjectMapper mapper = new ObjectMapper();
				try {
					JsonNode errorDescription = mapper.readTree(errorMessage).get("error_description");
					if (errorDescription != null) {
						errorMessage = errorDescription.asText();
					}
				} catch (IOException e1) {
				}
				failMessage = errorMessage;
			}
		} else {
			failMessage = I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.error.oauth_dialog.empty_code.message");
		}
		
		return failMessage;
	}

	@Override
	public String getToken() {
		return accessToken;
	}
	
	@Override
	public boolean isOAuth2() {
		return true;
	}

}
