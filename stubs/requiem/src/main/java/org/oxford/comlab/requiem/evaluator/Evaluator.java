// Stand-in for the REQUIEM query rewriter (not in this repository, served by no registry): writes SQL for a union of conjunctive queries over
// the ABox database: a table per predicate named as it (A(C0) for a class, R(C0, C1) for a property, values are
// individual ids), constants "id" compared as numbers, and individual(id, name) for the names of the answers.
package org.oxford.comlab.requiem.evaluator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.oxford.comlab.requiem.rewriter.Clause;
import org.oxford.comlab.requiem.rewriter.Term;
import org.oxford.comlab.requiem.rewriter.Variable;

public class Evaluator {

	/** The answers (one column per head argument) as individual names, without duplicates. */
	public static String getSQL(List<Clause> clauses) {
		return union(clauses, Mode.NAMES);
	}

	/** With asBoolean a row exists iff some body holds; else the head arguments as ids, one column each. */
	public static String getSimpleSQL(List<Clause> clauses, boolean asBoolean) {
		return union(clauses, asBoolean ? Mode.BOOLEAN : Mode.IDS);
	}

	public static String getSimpleSQL(Clause clause, boolean asBoolean) {
		List<Clause> clauses = new ArrayList<Clause>();
		clauses.add(clause);
		return getSimpleSQL(clauses, asBoolean);
	}

	private enum Mode {
		NAMES, IDS, BOOLEAN
	}

	private static String union(List<Clause> clauses, Mode mode) {
		List<String> selects = new ArrayList<String>();
		int arity = 0;
		for (Clause clause : clauses) {
			if (clause.getHead() != null) {
				arity = clause.getHead().getArity();
			}
			String select = select(clause, mode);
			if (select != null && !selects.contains(select)) {
				selects.add(select);
			}
		}
		if (selects.isEmpty()) {
			StringBuilder empty = new StringBuilder("SELECT ");
			int columns = mode == Mode.BOOLEAN ? 1 : Math.max(arity, 1);
			for (int i = 0; i < columns; i++) {
				empty.append(i > 0 ? ", " : "").append("NULL");
			}
			return empty.append(" FROM DUAL WHERE 1 = 0").toString();
		}
		return String.join(" UNION ", selects);
	}

	/** The SELECT of one clause; null when a head variable does not occur in the body. */
	private static String select(Clause clause, Mode mode) {
		Term[] body = clause.getBody();
		if (body.length == 0) {
			return null;
		}
		Map<Variable, String> columns = new LinkedHashMap<Variable, String>();
		List<String> from = new ArrayList<String>();
		List<String> where = new ArrayList<String>();
		for (int i = 0; i < body.length; i++) {
			from.add("`" + body[i].getName().replace("`", "``") + "` t" + i);
			for (int j = 0; j < body[i].getArity(); j++) {
				String column = "t" + i + ".C" + j;
				Term argument = body[i].getArgument(j);
				if (argument instanceof Variable) {
					String bound = columns.get(argument);
					if (bound == null) {
						columns.put((Variable) argument, column);
					} else {
						where.add(column + " = " + bound);
					}
				} else {
					where.add(column + " = " + constant(argument));
				}
			}
		}
		List<String> selected = new ArrayList<String>();
		if (mode == Mode.BOOLEAN || clause.getHead() == null || clause.getHead().getArity() == 0) {
			selected.add("1");
		} else {
			for (int j = 0; j < clause.getHead().getArity(); j++) {
				Term argument = clause.getHead().getArgument(j);
				String value;
				if (argument instanceof Variable) {
					value = columns.get(argument);
					if (value == null) {
						return null;
					}
				} else {
					value = constant(argument);
				}
				if (mode == Mode.NAMES) {
					from.add("individual n" + j);
					where.add("n" + j + ".id = " + value);
					value = "n" + j + ".name";
				}
				selected.add(value);
			}
		}
		StringBuilder sql = new StringBuilder("SELECT DISTINCT ").append(String.join(", ", selected)).append(" FROM ")
				.append(String.join(", ", from));
		if (!where.isEmpty()) {
			sql.append(" WHERE ").append(String.join(" AND ", where));
		}
		return sql.toString();
	}

	/** A constant "42" (an id) as a number; any other constant as a quoted text. */
	private static String constant(Term term) {
		String name = term.getName();
		if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
			name = name.substring(1, name.length() - 1);
		}
		if (name.matches("-?\\d+")) {
			return name;
		}
		return "'" + name.replace("'", "''") + "'";
	}
}
