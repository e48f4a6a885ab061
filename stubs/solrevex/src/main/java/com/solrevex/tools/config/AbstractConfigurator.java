// Stand-in for the SolreVex host core (not in this repository, served by no registry): the type of a configurable: its id, its class and the parameters its dialog asks for.
package com.solrevex.tools.config;

import java.util.List;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;

public abstract class AbstractConfigurator<T extends AbstractConfigurable> {

	public abstract Class<T> getConfigurableClass();

	public abstract String getTypeId();

	public abstract String getI18NBaseKey();

	public abstract List<ParameterType> getParameterTypes(ParameterHandler parameterHandler);

}
