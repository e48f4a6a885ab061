/*
 * Table that passes construction to AbstractTable and reports its open, close and reset to a
 * listener.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Variable;

/**
 * A table which notifies a <code>ChangeListener</code> when it is opened or closed.
 *
 */
public class ObservedTable extends AbstractTable {
	protected final ChangeListener listener;
	
	public ObservedTable(ChangeListener listener,Controller controller,QueryContext context,BuiltinPredicateResolver resolver,DocumentNode source,Variable[] schema,Variable[] hide,ExecutionOptions options)  throws KAON2Exception {
		super(controller,context,resolver,source,schema,hide,options);
		this.listener=listener;
	}

	@Override
	public void close() throws KAON2Exception {
		// The listener is called before the table closes but after it opens or resets. An
		// exception from the superclass open or reset skips the notification.
		listener.closed(this);
		super.close();
	}
	
	@Override
	public void open() throws KAON2Exception {
		super.open();
		listener.opened(this);
	}
	
	@Override
	public void reset() throws KAON2Exception {
		super.reset();
		listener.reset(this);
	}
}
