/*
 * Maps each logic formula kind to a fixed slot of DataRangeUtil.kinds: literal 0, rule 1,
 * conjunction 2, disjunction 3, classical negation 4, forall 5, exists 6, implication 7,
 * equivalence 8, F-molecule 9. Kinds not overridden here, such as default negation, get whatever
 * AbstractVisitor returns. The visitor holds no state, so the single INSTANCE can be shared by all
 * callers.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.ClassicalNegation;
import org.semanticweb.kaon2.api.logic.Conjunction;
import org.semanticweb.kaon2.api.logic.Disjunction;
import org.semanticweb.kaon2.api.logic.Equivalence;
import org.semanticweb.kaon2.api.logic.Exists;
import org.semanticweb.kaon2.api.logic.Forall;
import org.semanticweb.kaon2.api.logic.Implication;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Rule;

public class KindVisitor extends AbstractVisitor {
	public static final KAON2Visitor INSTANCE=new KindVisitor();
	@Override
	public Object visit(Literal literal) { return DataRangeUtil.kinds[0]; }
	@Override
	public Object visit(Rule rule) { return DataRangeUtil.kinds[1]; }
	@Override
	public Object visit(Conjunction conjunction) { return DataRangeUtil.kinds[2]; }
	@Override
	public Object visit(Disjunction disjunction) { return DataRangeUtil.kinds[3]; }
	@Override
	public Object visit(ClassicalNegation negation) { return DataRangeUtil.kinds[4]; }
	@Override
	public Object visit(Forall forall) { return DataRangeUtil.kinds[5]; }
	@Override
	public Object visit(Exists exists) { return DataRangeUtil.kinds[6]; }
	@Override
	public Object visit(Implication implication) { return DataRangeUtil.kinds[7]; }
	@Override
	public Object visit(Equivalence equivalence) { return DataRangeUtil.kinds[8]; }
	@Override
	public Object visit(FMolecule fmolecule) { return DataRangeUtil.kinds[9]; }
}
