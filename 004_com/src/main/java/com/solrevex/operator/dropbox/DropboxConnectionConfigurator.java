/*
 * Describes Dropbox connection configurations to the configuration framework: the configurable
 * class they become, their type id, i18n base key and parameters. The sole parameter is the access
 * token, entered through an OAuth parameter type backed by DropboxOAuth. DropboxConnection later
 * reads the token under that key to build its client.
 */
package com.solrevex.operator.dropbox;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * The configurator for Dropbox connections.
 * </p>
 *
 */
public class DropboxConnectionConfigurator extends AbstractConfigurator<DropboxConnection> {
	
	/**
	 * This is used internally to get a reference to this Configurable from within the
	 * ConfigurationManager. 
	 */
	public static final String TYPE_ID = "cloud-dropbox";
	/**
	 * The key under which the OAuth result is stored and from which DropboxConnection reads the
	 * token.
	 */
	public static final String PARAMETER_ACCESS_TOKEN = "access_token";

	@Override
	public Class<DropboxConnection> getConfigurableClass() {
		return DropboxConnection.class;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> parameterTypes = new LinkedList<ParameterType>();
		
		ParameterType type = new ParameterTypeOAuth(PARAMETER_ACCESS_TOKEN, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.token.message"), new DropboxOAuth());
		type.setOptional(false);
		parameterTypes.add(type);
		return parameterTypes;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return "cloud.dropbox";
	}
	
}
