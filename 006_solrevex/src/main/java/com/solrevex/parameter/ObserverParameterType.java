package com.solrevex.parameter;

import java.util.List;

/**
 * A parameter type whose choices depend on other parameters of the same operator: its editor
 * reloads the choices when one of those changes.
 */
public interface ObserverParameterType {

	List<String> getObservedParameters();
}
