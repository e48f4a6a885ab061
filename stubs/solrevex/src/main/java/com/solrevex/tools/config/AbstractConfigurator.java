// Stand-in for the SolreVex host core (not in this repository, served by no registry): a configurator whose parameter types may depend on the handler that edits them.
package com.solrevex.tools.config;

import java.util.List;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;

public abstract class AbstractConfigurator<T extends Configurable> extends Configurator<T> {

	public abstract List<ParameterType> getParameterTypes(ParameterHandler parameterHandler);

	@Override
	public List<ParameterType> getParameterTypes() {
		return getParameterTypes(null);
	}
}
