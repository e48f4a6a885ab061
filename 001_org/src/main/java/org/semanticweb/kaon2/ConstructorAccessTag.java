// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

/** Marks the constructor overload that NumberDatatypeHandler opens to its package. */
final class ConstructorAccessTag {
}
