// Stand-in for the SolreVex host core (not in this repository, served by no registry): an input port: receives what the connected output port delivers.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.tools.LogService;

public class InputPort extends Port {

	private final Class<? extends IOObject> expectedClass;
	private final List<Precondition> preconditions = new ArrayList<>();
	private final List<MetaDataChangeListener> metaDataChangeListeners = new ArrayList<>();
	OutputPort source;

	InputPort(Ports<? extends Port> ports, String name, Class<? extends IOObject> expectedClass) {
		super(ports, name);
		this.expectedClass = expectedClass;
	}

	public void receive(IOObject object) {
		this.data = object;
	}

	public void receiveMD(MetaData metaData) {
		this.metaData = metaData;
		for (MetaDataChangeListener listener : metaDataChangeListeners) {
			listener.informMetaDataChanged(metaData);
		}
	}

	public void registerMetaDataChangeListener(MetaDataChangeListener listener) {
		metaDataChangeListeners.add(listener);
	}

	@Override
	public boolean isConnected() {
		return source != null;
	}

	public OutputPort getSource() {
		return source;
	}

	@SuppressWarnings("unchecked")
	public <T extends IOObject> T getData() throws UserError {
		if (data == null) {
			throw new UserError(getPorts().getOwner(), 149, getName());
		}
		return (T) data;
	}

	public <T extends IOObject> T getData(Class<T> desiredClass) throws UserError {
		IOObject object = getData();
		if (!desiredClass.isInstance(object)) {
			throw new UserError(getPorts().getOwner(), 156, getName(), desiredClass.getSimpleName(),
					object.getClass().getSimpleName());
		}
		return desiredClass.cast(object);
	}

	public void addPrecondition(Precondition precondition) {
		preconditions.add(precondition);
	}

	/** Preconditions only warn, as in the studio, where they are shown as problems before the run. */
	public void checkPreconditions() {
		if (expectedClass != null && metaData != null && !expectedClass.isAssignableFrom(metaData.getObjectClass())) {
			LogService.getRoot().warning("Port '" + getName() + "' of '" + getPorts().getOwner().getName() + "' expects "
					+ expectedClass.getSimpleName());
		}
		for (Precondition precondition : preconditions) {
			precondition.check(metaData);
		}
	}

	/** The data if delivered and of the class, else null. */
	public <T extends IOObject> T getDataOrNull(Class<T> desiredClass) {
		return desiredClass.isInstance(data) ? desiredClass.cast(data) : null;
	}
}
