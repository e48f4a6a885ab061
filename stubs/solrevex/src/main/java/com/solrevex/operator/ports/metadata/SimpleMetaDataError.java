// Stand-in for the SolreVex host core (not in this repository, served by no registry): a meta data problem at a port; the message is the key's text in the
// Errors bundle.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.Port;
import com.solrevex.tools.I18N;

public class SimpleMetaDataError implements ProcessSetupError {

	private final Severity severity;
	private final Port port;
	private final String i18nKey;
	private final Object[] arguments;

	public SimpleMetaDataError(Severity severity, Port port, String i18nKey, Object... arguments) {
		this.severity = severity;
		this.port = port;
		this.i18nKey = i18nKey;
		this.arguments = arguments;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	public String getKey() {
		return i18nKey;
	}

	@Override
	public String getMessage() {
		return "Port '" + port.getName() + "': " + I18N.getErrorMessage(i18nKey, arguments);
	}
}
