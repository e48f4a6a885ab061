/*
 * Describes the "twitter" connection type. It names the TwitterConnection class it configures, its
 * type id and its message key base, and one required OAuth parameter. TwitterConnection later
 * reads that parameter back under the same access_token key to build its API client.
 */
package com.solrevex.extension.socialmedia.operator.web.services.twitter.oauth;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is to link the Twitter Connection with the {@link TwitterConnection}
 */
public class TwitterConfigurator extends AbstractConfigurator<TwitterConnection> {

	public static final String TYPE_ID = "twitter";
	public static final String I18N_BASE_KEY = TYPE_ID;
	public static final String PARAMETER_ACCESS_TOKEN = "access_token";

	@Override
	public Class<TwitterConnection> getConfigurableClass() {
		return TwitterConnection.class;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public String getI18NBaseKey() {
		return I18N_BASE_KEY;
	}

	@Override
	public List<ParameterType> getParameterTypes(ParameterHandler parameterHandler) {
		List<ParameterType> parameterTypes = new LinkedList<>();

		// A new TwitterOAuth is created on each call, so each parameter type built here carries
		// its own OAuth flow state.
		ParameterType type = new ParameterTypeOAuth(PARAMETER_ACCESS_TOKEN, I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.twitter.access_token.message"), new TwitterOAuth());
		type.setOptional(false);
		parameterTypes.add(type);

		return parameterTypes;
	}
}
