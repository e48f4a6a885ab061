package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.List;

import org.semanticweb.kaon2.api.logic.Literal;

/**
 * Groups the lists of literals and related entries used together.
 */
public class ClauseLists {
	public final List<Literal> literals = new ArrayList<Literal>();
	public final List<ContextHolder> rules = new ArrayList<ContextHolder>(2);
	public final List<SortRef> sortRefs = new ArrayList<SortRef>(2);
	public final List<ValueRef> valueRefs = new ArrayList<ValueRef>(2);
}
