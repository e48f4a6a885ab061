/*
 * Registers the Dropbox connection as a configurable type under the id "cloud-dropbox". Its single
 * parameter is a required access token, filled in through an OAuth dialog backed by DropboxOAuth.
 * DropboxConnection reads that token by PARAMETER_ACCESS_TOKEN, and the operators look connections
 * up by TYPE_ID.
 */
package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeOAuth;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.AbstractConfigurator;

import java.util.LinkedList;
import java.util.List;

public class DropboxConnectionConfigurator extends AbstractConfigurator<DropboxConnection> {

    public static final String TYPE_ID = "cloud-dropbox";
    public static final String PARAMETER_ACCESS_TOKEN = "access_token";
    
    @Override
    public Class<DropboxConnection> getConfigurableClass() {
        return DropboxConnection.class;
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler handler) {
        List<ParameterType> parameterTypes = new LinkedList<ParameterType>();

        // Each call creates a fresh DropboxOAuth, so the start/finish state of one flow is not
        // shared with another parameter list.
        ParameterType type = new ParameterTypeOAuth(
        		DropboxConnectionConfigurator.PARAMETER_ACCESS_TOKEN, 
        		I18N.getMessage(I18N.getGUIBundle(), "gui.parameter.cloud.dropbox.token.message"), 
        		new DropboxOAuth());
        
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
