/*
 * Declares a source of predicates that can also create metadata cursors from the given context.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

public interface GoalFactory extends PredicateSource {
    MetadataCursor createCursor(ChangeListener iterated,QueryContext bindings,boolean[] processedTypes,int[][] components) throws KAON2Exception;
}
