// Stand-in for the SolreVex host core (not in this repository, served by no registry): an object whose parameters can be set and read.
package com.solrevex.parameter;

import java.util.List;

public interface ParameterHandler {

	Parameters getParameters();

	List<ParameterType> getParameterTypes();

	void setParameter(String key, String value);

	boolean isParameterSet(String key) throws UndefinedParameterError;

	String getParameter(String key) throws UndefinedParameterError;

	String getParameterAsString(String key) throws UndefinedParameterError;

	int getParameterAsInt(String key) throws UndefinedParameterError;

	double getParameterAsDouble(String key) throws UndefinedParameterError;

	boolean getParameterAsBoolean(String key);
}
