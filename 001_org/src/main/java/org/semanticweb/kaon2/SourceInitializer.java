/*
 * Executable that, when run, sets its owner's invalid field to the result of the owner's source
 * computeInvalid.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

public class SourceInitializer implements Executable {
	final IndexedBindingIterator owner;
	
	protected SourceInitializer(IndexedBindingIterator owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see org.semanticweb.kaon2.Executable#execute()
	 */
	public void execute() throws KAON2Exception {
		owner.invalid=owner.source.computeInvalid();
	}
	
}
