package com.solrevex.operator.web.io.crud;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.operator.web.io.crud.connection.CrudConnectionHandler;

/**
 * Initialization of the CRUD operators: registers the handler of their connection type "web:crud".
 */
public class PluginInitCrud {

	public static void initPlugin() {
		ConnectionHandlerRegistry.getInstance().registerHandler(CrudConnectionHandler.INSTANCE);
	}
}
