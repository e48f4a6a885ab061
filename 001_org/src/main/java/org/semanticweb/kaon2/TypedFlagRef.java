/*
 * Holds an Expression together with an int position and a negated flag in public final fields set
 * once by the constructor.
 */
package org.semanticweb.kaon2;

public final class TypedFlagRef {
    public final Expression target;
    public final int position;
    public final boolean negated;

    public TypedFlagRef(Expression target, int position, boolean negated) {
        this.target = target;
        this.position = position;
        this.negated = negated;
    }
}
