// Stand-in for the SolreVex host core (not in this repository, served by no registry): warns when an example set's meta data lacks attributes named by parameters or given names.
package com.solrevex.operator.ports.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;

public class AttributeSetPrecondition implements Precondition {

	/** Gives the attribute names that must be present. */
	public interface AttributeNameProvider {

		String[] getRequiredAttributeNames();
	}

	private final InputPort port;
	private final AttributeNameProvider provider;
	private final String[] requiredNames;

	public AttributeSetPrecondition(InputPort port, AttributeNameProvider provider, String... requiredNames) {
		this.port = port;
		this.provider = provider;
		this.requiredNames = requiredNames;
	}

	/** The names set in the parameters; unset or empty ones are left out. */
	public static AttributeNameProvider getAttributesByParameter(ParameterHandler handler, String... parameterKeys) {
		return () -> {
			List<String> names = new ArrayList<>();
			for (String key : parameterKeys) {
				try {
					String name = handler.getParameterAsString(key);
					if (name != null && !name.isEmpty()) {
						names.add(name);
					}
				} catch (UndefinedParameterError e) {
					// not set: nothing required
				}
			}
			return names.toArray(new String[0]);
		};
	}

	@Override
	public void check(MetaData metaData) {
		if (!(metaData instanceof ExampleSetMetaData)) {
			return;
		}
		List<String> names = new ArrayList<>(Arrays.asList(requiredNames));
		if (provider != null) {
			names.addAll(Arrays.asList(provider.getRequiredAttributeNames()));
		}
		for (String name : names) {
			if (((ExampleSetMetaData) metaData).getAttributeByName(name) == null) {
				LogService.getRoot().warning("Port '" + port.getName() + "': attribute '" + name + "' is missing.");
			}
		}
	}
}
