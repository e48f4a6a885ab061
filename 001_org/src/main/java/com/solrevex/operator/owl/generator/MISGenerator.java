/*
 * Finds minimal inconsistent subsets of stored assertions from rewritten constraint clauses.
 * doWork opens a database connection and swaps angle-bracketed constants for individual ids. It
 * then turns each clause body into a self-join query, and each returned row gives the ids of
 * assertions that together break the constraint. Sets are held in levels by size: a new set is
 * kept only if no known set of equal or smaller size is contained in it, and known larger sets
 * containing it are removed. The result goes to one port and the clause list is passed through on
 * the other.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.ClauseList;
import com.solrevex.operator.owl.IntArrayList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.oxford.comlab.requiem.rewriter.Clause;
import org.oxford.comlab.requiem.rewriter.FunctionalTerm;
import org.oxford.comlab.requiem.rewriter.Rewriter;
import org.oxford.comlab.requiem.rewriter.Term;
import org.oxford.comlab.requiem.rewriter.Variable;

public class MISGenerator extends Operator {

	private static final String PARAMETER_CONCEPT_ONLY = "only_allow_concept_assertions";

	private InputPort constraintListInput = getInputPorts().createPort("rewritten constraints", ClauseList.class);

	private OutputPort misesOutput = (OutputPort) getOutputPorts().createPort("minimal inconsistent subsets");

	private OutputPort originalOutput = (OutputPort) getOutputPorts().createPort("original");

	public MISGenerator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(misesOutput, IntArrayList.class);
		getTransformer().addPassThroughRule(constraintListInput, originalOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_CONCEPT_ONLY, "Indicates whether only concept assertions are allowed to make up minimal inconsistent subsets.", false, false));
		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));
		return types;
	}

	public void doWork() throws OperatorException {
		boolean conceptOnly = getParameterAsBoolean(PARAMETER_CONCEPT_ONLY);
		String sql = null;
		DatabaseHandler databaseHandler = null;
		try {
			// Index k holds the sets of size k+1; an entry stays null until a clause of that size
			// is seen.
			List<List<int[]>> misesInLevels = new ArrayList<List<int[]>>();

			databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);

			ClauseList constraintList = constraintListInput.getData(ClauseList.class);
			List<Clause> clauses = new ArrayList<Clause>(constraintList.getClauses());
			replaceConstants(clauses, databaseHandler);
			
			for (int i = 0; i < clauses.size(); i++) {
				Term[] atoms = clauses.get(i).getBody();
				int size = 0;
				for (int j = 0; j < atoms.length; j++) {
					// With conceptOnly set, only unary atoms count: for A(x), R(x,y) the size is
					// 1, and R still restricts the join but its id is not kept.
					if (!conceptOnly || atoms[j].getArity() == 1) {
						size++;
					}
				}
				// A constraint without an atom that may be counted yields no set.
				if (size == 0) {
					continue;
				}
				// Pads with nulls so that index size-1 is valid below.
				while (misesInLevels.size() < size) {
					misesInLevels.add(null);
				}
				List<int[]> newMises = new ArrayList<int[]>();

				// The placeholders in this query and the values from getBodyValues come from the
				// same atom-then-argument walk, so binding position v+1 matches.
				sql = getBodySQL(clauses.get(i).getBody());
				PreparedStatement bodyStmt = databaseHandler.createPreparedStatement(sql, false);
				List<String> bodyValues = getBodyValues(clauses.get(i).getBody());
				for (int v = 0; v < bodyValues.size(); v++) {
					bodyStmt.setString(v + 1, bodyValues.get(v));
				}
				ResultSet rs = bodyStmt.executeQuery();
				while (rs.next()) {
					// Column bidJ holds the id of the row matched by body atom j, so skipped
					// binary atoms leave gaps in j but not in incSet.
					int[] incSet = new int[size];
					size = 0;
					for (int j = 0; j < atoms.length; j++) {
						if (!conceptOnly || atoms[j].getArity() == 1) {
							incSet[size++] = rs.getInt("bid" + j);
						}
					}
					// isSubset needs both arrays in ascending order.
					Arrays.sort(incSet);

					// look for an already known subset of the new set
					int j; 
					// Scans levels size-1 down to 0, which are all sets no larger than this one; j
					// ends at -1 only if none of them is a subset.
					for (j = size -1; j >= 0; j--) {
						List<int[]> mises = misesInLevels.get(j);
						int k = -1; 
						if (mises != null) {
							for (k = mises.size() -1; k >= 0; k--) {			
								if (isSubset(mises.get(k), incSet)) {
									break;
								}
							}
						}
						if (k >= 0) {
							break;
						}
					}

					// a set already found for this clause may be the same set
					for (int k = newMises.size() - 1; j < 0 && k >= 0; k--) {
						if (Arrays.equals(newMises.get(k), incSet)) {
							j = 0;
						}
					}
					if (j < 0) {
						newMises.add(incSet);
						// drop known sets that contain the new minimal set
						for (j = size; j < misesInLevels.size(); j++) {
							List<int[]> mises = misesInLevels.get(j);
							if (mises != null) {
								for (int k = mises.size() -1; k >=0; k--) {
									if (isSubset(incSet, mises.get(k))) {
										mises.remove(k);
									}
								}
							}
						}
					}
				}
				rs.close();
				bodyStmt.close();
				// size was recounted per row to the same value, so this is still this clause's
				// level; a clause with no rows stores an empty list.
				if (misesInLevels.get(size -1) == null) {
					misesInLevels.set(size -1, newMises);
				} else {
					misesInLevels.get(size -1 ).addAll(newMises);
				}
			}

			// Nulled so the finally block does not disconnect a second time.
			databaseHandler.disconnect();
			databaseHandler = null;

			List<int[]> mises = new ArrayList<int[]>();
			// Output runs from the smallest sets to the largest.
			for (int i = 0; i < misesInLevels.size(); i++) {
				if (misesInLevels.get(i) != null) {
					mises.addAll(misesInLevels.get(i));
				}
			}
			misesOutput.deliver(new IntArrayList(mises));
			originalOutput.deliver(constraintList);
		} catch (SQLException e) {
			// sql is still null if the failure came from replaceConstants, before any body query
			// was built.
			System.err.println(sql);
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		} finally {
			if (databaseHandler != null) {
				try {
					databaseHandler.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each clause is rebuilt with new head and body terms from cloned argument arrays and stored
	 * in the copied list.
	 */
	private void replaceConstants(List<Clause> clauses, DatabaseHandler databaseHandler) throws SQLException {
		for (int c = 0; c < clauses.size(); c++) {
			Clause clause = clauses.get(c);
			Term[] arguments = clause.getHead().getArguments().clone();
			replaceConstants(arguments, databaseHandler);
			Term head = Rewriter.m_termFactory.getFunctionalTerm(clause.getHead().getName(), arguments);
			Term[] body = new Term[clause.getBody().length];
			for (int i = 0; i < body.length; i++) {
				arguments = clause.getBody()[i].getArguments().clone();
				replaceConstants(arguments, databaseHandler);
				body[i] = Rewriter.m_termFactory.getFunctionalTerm(clause.getBody()[i].getName(), arguments);
			}
			clauses.set(c, new Clause(body, head));
		}
	}

	/**
	 * An argument named like <a> is looked up in the individual table and replaced by a constant
	 * whose name is the id in double quotes, for example "42". An unknown name gives "0", and an
	 * error is logged without stopping. One prepared statement serves the whole array.
	 */
	private void replaceConstants(Term[] arguments, DatabaseHandler databaseHandler) throws SQLException {
		PreparedStatement stmt = null;
		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i].getName().startsWith("<") && arguments[i].getName().endsWith(">"))  {
				String individual = arguments[i].getName().substring(1, (arguments[i].getName().length() - 1));
				if (stmt == null) {
					stmt = databaseHandler.createPreparedStatement("select id from individual where name=?", false);
				}
				int id = 0;
				stmt.setString(1, individual);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					id = rs.getInt(1);
				}
				rs.close();
				arguments[i] = Rewriter.m_termFactory.getConstant("\"" + id + "\"");
				if (id == 0) {
					getLog().logError("Cannot find individual <" + individual + "> in the ontology!");
				}
			}
		}
		if (stmt != null) {
			stmt.close();
		}
	}

	/**
	 * Atom i becomes table alias Ti and argument j becomes column Cj. A repeated variable adds an
	 * equality with its previous column, so x, x, x chains as a = b and b = c. For A(x), R(x,y)
	 * this yields SELECT DISTINCT T0.id AS bid0, T1.id AS bid1 FROM `A` AS T0, `R` AS T1 WHERE
	 * T0.C0 = T1.C0.
	 */
	private String getBodySQL(final Term[] body) {
		List<String> fromParts = new ArrayList<String>();
		List<String> whereParts = new ArrayList<String>();
		Map<String, String> mappingVariables = new HashMap<String, String>();

		for (int i = 0; i < body.length; i++) {
			Term bodyAtom = body[i];
			// Backticks inside a predicate name are doubled so the quoted identifier stays intact.
			fromParts.add("`" + bodyAtom.getName().replace("`", "``") + "` AS T" + i);
			for (int j = 0; j < bodyAtom.getArity(); j++) {
				if (bodyAtom.getArgument(j) instanceof Variable) {
					Variable variable = (Variable) bodyAtom.getArgument(j);
					if (!mappingVariables.containsKey(variable.getName())) {
						mappingVariables.put(variable.getName(), "T" + i + ".C" + j);
					} else {
						whereParts.add(mappingVariables.get(variable.getName()) + " = " + "T" + i + ".C" + j);
						mappingVariables.put(variable.getName(), "T" + i + ".C" + j);
					}
				}

				// FunctionalTerm arguments become placeholders, bound in the same order by
				// getBodyValues.
				if (bodyAtom.getArgument(j) instanceof FunctionalTerm) {
					whereParts.add("T" + i + ".C" + j + " = ?");
				}
			}

		}
		StringBuffer result = new StringBuffer("SELECT DISTINCT ");

		for (int i = 0; i < body.length; i++) {
			if (i > 0) {
				result.append(", ");
			}
			result.append('T');
			result.append(i);
			result.append('.');
			result.append("id");
			result.append(" AS bid").append(i);
		}

		if (fromParts.size() > 0) {
			result.append(" FROM ");
			for (int i = 0; i < fromParts.size(); i++) {
				if (i > 0) {
					result.append(", ");
				}
				result.append(fromParts.get(i));
			}
		}

		if (whereParts.size() > 0) {
			result.append(" WHERE ");	
			for (int i = 0; i < whereParts.size(); i++) {
				if (i > 0) {
					result.append(" AND ");
				}
				result.append(whereParts.get(i));
			}

		}   
		return result.toString();
	}

	private List<String> getBodyValues(final Term[] body) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < body.length; i++) {
			Term bodyAtom = body[i];
			for (int j = 0; j < bodyAtom.getArity(); j++) {
				if (bodyAtom.getArgument(j) instanceof FunctionalTerm) {
					FunctionalTerm functionalTerm = (FunctionalTerm) bodyAtom.getArgument(j);
					// Drops the first and last character, so "42" binds as 42.
					values.add(functionalTerm.getName().substring(1, functionalTerm.getName().length() - 1));
				}
			}
		}
		return values;
	}

	/**
	 * Both arrays must be sorted ascending; j only moves forward, so the check takes one pass. For
	 * {2,5} in {1,2,5,7}, j stops on 2 and then on 5, giving true. For {3} in {1,2,5}, j stops on
	 * 5, which is greater than 3, giving false.
	 */
	private boolean isSubset(int[] subset, int[] superset) {
		int j = 0;
		for (int i = 0; i < subset.length; i++) {
			for (; j < superset.length && superset[j] < subset[i]; j++);
			if (j >= superset.length || superset[j] > subset[i]) {
				return false;				
			}
		}
		return true;
	}
}
