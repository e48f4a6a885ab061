// Stand-in for the SolreVex host core (not in this repository, served by no registry): a setup problem with its text (an error text key and its arguments) and the fixes offered.
package com.solrevex.operator;

import java.util.List;

import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.tools.I18N;

public class SimpleProcessSetupError implements ProcessSetupError {

	private final Severity severity;
	private final Object owner;
	private final List<? extends QuickFix> fixes;
	private final String message;

	public SimpleProcessSetupError(Severity severity, Object owner, List<? extends QuickFix> fixes, String key,
			Object... arguments) {
		this.severity = severity;
		this.owner = owner;
		this.fixes = fixes;
		this.message = I18N.getErrorMessage(key, arguments);
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public Object getOwner() {
		return owner;
	}

	public List<? extends QuickFix> getQuickFixes() {
		return fixes;
	}
}
