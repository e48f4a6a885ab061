/*
 * Declares an empty package-private class with no members or behavior.
 */
package org.semanticweb.kaon2;

class Placeholder {
}
