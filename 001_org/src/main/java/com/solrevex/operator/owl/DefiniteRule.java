/*
 * Represents a Datalog-style rule with a head atom, an optional body and a delete flag, together
 * with a SQL string. parseString builds a rule from text such as "~p(x) :- q(x,y),r(y).". It takes
 * the head through parseHead and the body through parseBody, and both rely on parseAtom to read
 * one atom at a time. toString and toExtString print the rule back in that same form.
 */
package com.solrevex.operator.owl;

import java.util.ArrayList;
import java.util.List;

public class DefiniteRule {

	public boolean delete;
	public RuleAtom head;
	public List<RuleAtom> bodyList;
	public String sql;
	
	@Override
	public String toString() {
		// A rule with no body prints as a fact, for example "p(x)." or "~p(x).". Otherwise the
		// first body atom follows ":-" and the rest are joined with commas.
		if (bodyList==null || bodyList.size()==0)
			return String.format(delete ? "~%s." : "%s.", head);
		else {
			StringBuffer strbuf = new StringBuffer();

			strbuf.append(String.format(delete ? "~%s :- %s" : "%s :- %s", head, bodyList.get(0)));
			for (int i=1; i<bodyList.size(); i++)
				strbuf.append(String.format(",%s", bodyList.get(i)));
			strbuf.append(".");

			return strbuf.toString();
		}
	}

	public String toExtString() {
		if (bodyList==null || bodyList.size()==0)
			return String.format(delete ? "~%s." : "%s.", head.toExtString());
		else {
			StringBuffer strbuf = new StringBuffer();

			strbuf.append(String.format(delete ? "~%s :- %s" : "%s :- %s", head.toExtString(), bodyList.get(0).toExtString()));
			for (int i=1; i<bodyList.size(); i++)
				strbuf.append(String.format(",%s", bodyList.get(i).toExtString()));
			strbuf.append(".");

			return strbuf.toString();
		}
	}

	/**
	 * Returns null when the head or the body fails to parse. The delete flag comes from a leading
	 * "~", which parseHead skips.
	 */
	public static DefiniteRule parseString(String line) {
		int ps = line.indexOf(":-");
		RuleAtom head = ps < 0 ? parseHead(line) : parseHead(line.substring(0, ps).trim());
		if (head == null) return null;

		List<RuleAtom> bodyList = ps < 0 ? null : parseBody(line.substring(ps+2));
		if (ps >= 0 && bodyList == null) return null;

		DefiniteRule rule = new DefiniteRule();
		rule.delete = line.startsWith("~");
		rule.head = head;
		rule.bodyList = bodyList;

		return rule;
	}

	private static List<RuleAtom> parseBody(String line) {
		List<RuleAtom> list = new ArrayList<RuleAtom>();

		// After each atom, one character is stepped over as the separator. The loop ends when the
		// text runs out or a '.' is reached. For " p(x),q(x,y).", p(x) ends at the ',', which is
		// skipped, then q(x,y) ends at the '.', and the two-atom list is returned.
		for (int ed = 0; ed >= 0; ) {
			RuleAtom atom = new RuleAtom();
			ed = parseAtom(atom, line, ed);
			if (ed >= 0) {
				list.add(atom);
				if (ed < line.length() && line.charAt(ed) != '.')
					ed++;
				else
					return list;
			}
			else
				return null;
		}

		return null;
	}

	private static RuleAtom parseHead(String line) {
		RuleAtom atom = new RuleAtom();
		int ed = parseAtom(atom, line, line.startsWith("~") ? 1 : 0);
		return ed >= 0 ? atom : null;
	}

	/**
	 * Reads name(arg1) or name(arg1,arg2) starting at st and returns the index just past ')', or
	 * -1 on an empty name, an empty argument or a missing ')'. Whitespace is skipped only before
	 * each part, not trimmed after it. For "p(a, b)" the result is predName "p", arg1 "a", arg2
	 * "b", and the return value is 7.
	 */
	private static int parseAtom(RuleAtom atom, String line, int st) {
		while (st < line.length() && line.charAt(st) <= ' ') st++;
		int ed;
		for (ed = st; ed < line.length() && line.charAt(ed) != '('; ed++)
			;
		if (ed == st) return -1;

		atom.predName = line.substring(st, ed);

		for (st = ed+1; st < line.length() && line.charAt(st) <= ' '; st++)
			;
		for (ed = st; ed < line.length() && line.charAt(ed)!=',' && line.charAt(ed)!=')'; ed++)
			;
		if (ed != st) {
			if (ed == line.length()) return -1;
			atom.arg1 = line.substring(st, ed);
		}
		else
			return -1;

		if (line.charAt(ed) == ',') {
			for (st = ed+1; st < line.length() && line.charAt(st) <= ' '; st++)
				;
			for (ed = st; ed < line.length() && line.charAt(ed)!=')'; ed++)
				;
			if (ed == st) return -1;
			if (ed == line.length()) return -1;

			atom.arg2 = line.substring(st, ed);
		}
		else
			atom.arg2 = null;

		return ed+1;
	}

}
