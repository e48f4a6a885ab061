/*
 * Evaluates a rule node exactly as its superclass does and reports to the listener before and
 * after evaluation.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Rule;

/**
 * A rule node which notifies a <code>ChangeListener</code> when it is
 * opened or closed.
 */
public class NotifyingRuleNode extends AbstractRuleNode {
	protected final ChangeListener listener;

	public NotifyingRuleNode(ChangeListener listener,QueryContext context,Rule rule,ProjectionSet projectionSet,ArgumentSpec[] arguments,ScanSpec scans,JoinSpec joins,TupleComparator tupleComparator,ExpressionSpec[] expressions,DocumentNode head,int[][] assignmentGroups) {
		super(context,rule,projectionSet,arguments,scans,joins,tupleComparator,expressions,head,assignmentGroups);
		this.listener=listener;
	}
		
	@Override
	public void evaluate() throws KAON2Exception {
		// There is no finally block, so if evaluation throws, the listener hears opened but never
		// closed for this call.
		listener.opened(this);
		super.evaluate();
		listener.closed(this);
	}
}
