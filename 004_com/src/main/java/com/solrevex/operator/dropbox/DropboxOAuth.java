package com.solrevex.operator.dropbox;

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

/**
 * <p>
 * This implementation uses a web-based authentication step to obtain the access token
 * which is needed to authenticate the SolreVex application to the Dropbox service.
 * </p>
 *
 */
public class DropboxOAuth implements OAuthMechanism {
	
	/**
	 * This key identifies the SolreVex application within Dropbox.
	 */
	private final String appKey = "YOUR_DROPBOX_APP_KEY";
	
	/**
	 * This secret key is used to appear as the SolreVex application and not different
	 * application.
	 */
	private final String appSecretKey = "YOUR_DROPBOX_APP_SECRET";
	
	/**
	 * The accessToken is initially null, which means that no OAuth step has been finished and
	 * no web-based authentication was passed by the user. The access token is the result of
	 * this step.
	 */
	private String accessToken;
	
	/**
	 * The webAuth object interacts with the Dropbox service during the authentication period.
	 */
	private DbxWebAuthNoRedirect webAuth;

	@Override
	public String startOAuth() {
		// The app key and secret identify this application to Dropbox during authorization.
		DbxAppInfo appInfo = new DbxAppInfo(this.appKey, this.appSecretKey);
		DbxRequestConfig config = DropboxConnection.createConfig();
		
		// webAuth is kept in a field because endOAuth must finish the same flow. endOAuth is only
		// usable after startOAuth.
		this.webAuth = new DbxWebAuthNoRedirect(config, appInfo);
		
		// Returns the authorization URL the user opens to obtain the code passed to endOAuth.
		return this.webAuth.start();
	}

	@Override
	public String endOAuth(String code) {
		// A null return means success. Any other return value is the error text to show.
		if (code != null) {
			try {
				DbxAuthFinish finish = this.webAuth.finish(code);
				this.accessToken = finish.accessToken;
				return null;
			} catch (DbxException e) {
				String errorMessage = e.getMessage();
				ObjectMapper mapper = new ObjectMapper();
				try {
					// Dropbox error messages may be JSON. If so, only error_description is shown;
					// text that is not JSON makes readTree throw and the raw message is kept.
					JsonNode errorDescription = mapper.readTree(errorMessage).get("error_description");
					if (errorDescription != null) {
						errorMessage = errorDescription.asText();
					}
				} catch (IOException e2) {
					// do nothing and take plain error
				}
				return errorMessage;
			}
		} else {
			return I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.error.oauth_dialog.empty_code.message");
		}
	}

	@Override
	public String getToken() {
		// This is null until endOAuth has completed successfully.
		return this.accessToken;
	}

	@Override
	public boolean isOAuth2() {
		return true;
	}

}
