// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.logic;

import org.semanticweb.kaon2.api.*;

public interface QueryDefinition extends KAON2Object {
}
