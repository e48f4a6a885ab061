/*
 * Answers a conjunctive query over an ontology stored in a database by rewriting it together with
 * a clause list. doWork replaces <uri> and 'literal' constants in the query string and in the
 * clauses with quoted database ids, adds the parsed query to the clauses and rewrites them. It
 * then turns the result into SQL and runs it on the same connection. The query's head variables
 * become nominal columns of the answer set; with none, a single YES? column holds 1 or 0. The
 * rewritten and the input clauses are delivered alongside, and each caught failure disconnects
 * before rethrowing.
 */
package com.solrevex.operator.owl.inference;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.IntArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.ClauseList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.jdbc.DatabaseHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.oxford.comlab.requiem.evaluator.Evaluator;
import org.oxford.comlab.requiem.parser.ELHIOParser;
import org.oxford.comlab.requiem.rewriter.Clause;
import org.oxford.comlab.requiem.rewriter.Rewriter;
import org.oxford.comlab.requiem.rewriter.Term;
import org.oxford.comlab.requiem.rewriter.Variable;

public class QRWBasedReasoningOperator extends Operator {
    
    private static final String PARAMETER_QUERY= "conjunctive_query";

	private InputPort clauseListInput = getInputPorts().createPort("clauses", ClauseList.class);
	
	private OutputPort answerSetOutput = (OutputPort) getOutputPorts().createPort("answer set");
	private OutputPort rewritingOutput = (OutputPort) getOutputPorts().createPort("rewriting");
	private OutputPort originalOutput = (OutputPort) getOutputPorts().createPort("original");

	/**
	 * Declares the answer set and the rewriting as generated outputs and the input clauses as
	 * passed through to original.
	 */
	public QRWBasedReasoningOperator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(answerSetOutput, ExampleSet.class);
		getTransformer().addGenerationRule(rewritingOutput, ClauseList.class);
		getTransformer().addPassThroughRule(clauseListInput, originalOutput);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		types.add(new ParameterTypeString(
				PARAMETER_QUERY,
				"The conjunctive query of the form Q(X)&lt;-P1(X1),P2(X2),...,Pn(Xn) to be answered, " +
				"where X is either \"0\" (for Boolean query) or a list of variables of the form ?number " +
				"which are contained in X1,X2,...,Xn (for non-Boolean query), and X1,...,Xn are lists " +
				"of variables of the form ?number or individuals of the form &lt;uri&gt; or literals of " +
		        "the form 'literal'.", true, false));
       
		// Adds the database connection parameters that DatabaseHandler.getConnectedDatabaseHandler
		// reads in doWork.
		types.addAll(DatabaseHandler.getConnectionParameterTypes(this));
		return types;
	}

	public void doWork() throws OperatorException {
		ELHIOParser parser = new ELHIOParser(Rewriter.m_termFactory);
		
		Clause query = null; DatabaseHandler databaseHandler = null;
		try {
			// The connection is opened first because replacing constants in the query needs it;
			// without the query parameter, query stays null and the clauses are later evaluated
			// without a rewrite.
			databaseHandler = DatabaseHandler.getConnectedDatabaseHandler(this);
			if (isParameterSet(PARAMETER_QUERY)) {
				String queryStr = replaceConstant(getParameterAsString(PARAMETER_QUERY), databaseHandler);
				getLog().log(queryStr);
				query = parser.getQuery(queryStr);
				if (query == null) throw new OperatorException("Invalid query!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			disconnectQuietly(databaseHandler);
			throw new OperatorException(e.getMessage());
		}

		ClauseList clauseList = clauseListInput.getData(ClauseList.class);
        // Copies the list, so replacing entries with id-resolved clauses leaves the ClauseList
        // delivered on original as received.
        List<Clause> clauses = new ArrayList<Clause>(clauseList.getClauses());
		
		try {
			replaceConstants(clauses, databaseHandler);
			
			if (query != null) {
				// The query is added to the clause list so the rewriter processes it together with
				// the clauses.
				clauses.add(query);
				Rewriter rewriter = new Rewriter();
				clauses = rewriter.rewrite(clauses, "G");
			}
		} catch (Exception e) {
			e.printStackTrace();
			disconnectQuietly(databaseHandler);
			throw new OperatorException(e.getMessage());
		}
		
		rewritingOutput.deliver(new ClauseList(clauses));
		originalOutput.deliver(clauseList);
		
		// Only variable arguments of the query head become columns, and mapIndices keeps each
		// one's head position. Example: head Q(?0,"5",?1) gives two columns, from positions 0 and
		// 2.
		List<Attribute> attributes = new ArrayList<Attribute>();
		List<Integer> mapIndices = new ArrayList<Integer>();
		if (query != null) {
			for (int i = 0; i < query.getHead().getArity(); i++) {
				if (query.getHead().getArgument(i) instanceof Variable) {
					Variable var = (Variable) query.getHead().getArgument(i);
					attributes.add(AttributeFactory.createAttribute(var.getName(), Ontology.NOMINAL));
					mapIndices.add(i);
				}
			}
		}
		
		// No head variables, or no query at all, means a Boolean answer in one integer column.
		if (attributes.size() == 0) {
			attributes.add(AttributeFactory.createAttribute("YES?", Ontology.INTEGER));
		}
		
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		Statement stmt = null;
		try {
			// The SQL is built from the clauses as they now stand: the rewriting when a query was
			// given, otherwise the id-resolved input clauses.
			String sql = Evaluator.getSQL(clauses);
			stmt = databaseHandler.createStatement(false);
			ResultSet rs = stmt.executeQuery(sql);
			if (mapIndices.size() != 0) {
				while (rs.next()) {
					int[] row = new int[attributes.size()];
					for (int i = 0; i < row.length; i++) {
						// JDBC columns are 1-based, so head position 0 reads column 1 and position
						// 2 reads column 3; each value is mapped to its index in the nominal
						// attribute.
						String value = rs.getString(mapIndices.get(i)+1);
						row[i] = attributes.get(i).getMapping().mapString(value);
					}
					table.addDataRow(new IntArrayDataRow(row));
				}
			}
			else {
				// Only whether at least one row exists matters: 1 if so, 0 otherwise.
				int[] row = new int[]{rs.next()? 1 : 0};
				table.addDataRow(new IntArrayDataRow(row));
			}
			rs.close();
			stmt.close();
			databaseHandler.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException se) {
				}
			}
			disconnectQuietly(databaseHandler);
			throw new OperatorException(e.getMessage());
		}
		answerSetOutput.deliver(table.createExampleSet());
	}

	/**
	 * Used on error paths; a null handler or a failing disconnect is ignored so that the original
	 * error is the one reported.
	 */
	private void disconnectQuietly(DatabaseHandler databaseHandler) {
		if (databaseHandler == null) return;
		try {
			databaseHandler.disconnect();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Rebuilds each clause from cloned, resolved head and body argument arrays and replaces the
	 * list entry instead of changing the clause itself.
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
	 * Replaces each argument written as <name> with its id from the individual table as a quoted
	 * constant. The statement is prepared on first need and closed at the end; an unknown name
	 * becomes "0" and an error is logged.
	 */
	private void replaceConstants(Term[] arguments, DatabaseHandler databaseHandler) throws SQLException {
		PreparedStatement stmt = null;
		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i].getName().startsWith("<") && arguments[i].getName().endsWith(">")) {
				String individual = arguments[i].getName().substring(1, arguments[i].getName().length() - 1);
				if (stmt == null) {
					stmt = databaseHandler.getConnection().prepareStatement("select id from individual where name=?");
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
		if (stmt != null) stmt.close();
	}
	
	/**
	 * Replaces every <name> and then every 'name' in the query string with the quoted id from the
	 * individual or literal table; an unknown name yields "0" and a logged error. Example:
	 * P(?0,<a>) with id 17 for a becomes P(?0,"17").
	 */
	private String replaceConstant(String queryStr, DatabaseHandler databaseHandler) throws SQLException {
		PreparedStatement stmt = null;
		
		Pattern pattern = Pattern.compile("<[^<>]+>");
		// A new matcher is made after each replacement because the string has changed; the loop
		// ends because the inserted text has no angle brackets.
		for (Matcher m = pattern.matcher(queryStr); m.find(); m = pattern.matcher(queryStr)) {
			String individual = queryStr.substring(m.start() + 1, m.end() - 1);
			if (stmt == null) {
				stmt = databaseHandler.getConnection().prepareStatement("select id from individual where name=?");
			}
	        int id = 0;
	        stmt.setString(1, individual);
	        ResultSet rs = stmt.executeQuery();
	        if (rs.next()) {
	            id = rs.getInt(1);
	        }
	        rs.close();
	        queryStr = m.replaceFirst("\"" + id+ "\"");
	        if (id == 0) {
	        	getLog().logError("Cannot find individual <" + individual + "> in the ontology!");
	        }
		}
		if (stmt != null) stmt.close();
		stmt = null;
		pattern = Pattern.compile("'[^']+'");
		// Same scheme for quoted literals; the inserted text contains no single quote, so each
		// pass removes one match.
		for (Matcher m = pattern.matcher(queryStr); m.find(); m = pattern.matcher(queryStr)) {
			String literal = queryStr.substring(m.start() + 1, m.end() - 1);
			if (stmt == null) {
				stmt = databaseHandler.getConnection().prepareStatement("select id from literal where name=?");
			}
	        int id = 0;
	        stmt.setString(1, literal);
	        ResultSet rs = stmt.executeQuery();
	        if (rs.next()) {
	            id = rs.getInt(1);
	        }
	        rs.close();
	        queryStr = m.replaceFirst("\"" + id+ "\"");
	        if (id == 0) {
	        	getLog().logError("Cannot find literal '" + literal + "' in the ontology!%n");
	        }
		}	
		if (stmt != null) stmt.close();
		return queryStr;
	}
}
