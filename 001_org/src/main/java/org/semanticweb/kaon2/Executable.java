/*
 * Declares a single action, execute, that may fail with a KAON2Exception.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

public interface Executable {
    void execute() throws KAON2Exception;
}
