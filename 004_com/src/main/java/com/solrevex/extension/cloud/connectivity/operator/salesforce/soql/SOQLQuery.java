package com.solrevex.extension.cloud.connectivity.operator.salesforce.soql;

import com.solrevex.operator.salesforce.soql.AtomicExpression;
import com.solrevex.operator.salesforce.soql.ComparisonOperator;
import com.solrevex.operator.salesforce.soql.CustomErrorListener;
import com.solrevex.operator.salesforce.soql.InvalidSOQLQuery;
import com.solrevex.operator.salesforce.soql.OrderBy;
import com.solrevex.operator.salesforce.soql.SOQLBaseListener;
import com.solrevex.operator.salesforce.soql.SOQLLexer;
import com.solrevex.operator.salesforce.soql.SOQLListener;
import com.solrevex.operator.salesforce.soql.SOQLParser;
import com.solrevex.operator.salesforce.soql.SortingOrder;

import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class represents a SalesForce SOQL query and provides static methods to analyze and validate queries.
 */
public class SOQLQuery {

	/**
	 * The constructor walk fills this instance through these callbacks. The walker enters nodes in
	 * tree order, so fields, expressions and orderings keep the order they have in the query.
	 */
	private SOQLListener visitor =  new SOQLBaseListener() {

		/**
		 * Handles a transition to the object reference of the query.
		 * @param object Object context of the query
		 */
		@Override
		public void enterSimpleObject(SOQLParser.SimpleObjectContext object) {
			parseObject(object);
		}

		/**
		 * Handles a transition to the list of fields of the query.
		 * @param fields Field list context of the query.
		 */
		@Override
		public void enterSimpleFieldList(SOQLParser.SimpleFieldListContext fields) {
			parseFields(fields);
		}

		/**
		 * Handles a transition to the disjunction expression of the query.
		 * @param disjunction Disjunction expression of the query.
		 */
		@Override
		public void enterSimpleDisjunctionExpr(SOQLParser.SimpleDisjunctionExprContext disjunction) {
			// Any disjunction anywhere in the condition turns the whole query into an OR query.
			// Nothing in the walk sets the flag back to false.
			isOrCondition = true;
		}

		/**
		 * Handles a transition to a atomic expression of the query.
		 * @param atomicExpr Atomic expression of the query.
		 */
		@Override
		public void enterSimpleAtomicExpr(SOQLParser.SimpleAtomicExprContext atomicExpr) {
			parseAtomicExpression(atomicExpr);
		}

		/**
		 * Handles a transition to the list of order by statements of the query.
		 * @param orders Order by list context of the query.
		 */
		@Override
		public void enterSimpleOrderByExprs(SOQLParser.SimpleOrderByExprsContext orders) {
			parseOrders(orders);
		}

		/**
		 * Handles a transition to the limit statement of the query.
		 * @param limit Limit context of the query.
		 */
		@Override
		public void enterLimit(SOQLParser.LimitContext limit) {
			parseLimit(limit);
		}
	};

	private String object;
	private List<String> fields = new LinkedList<>();
	private List<OrderBy> orderBy = new LinkedList<>();
	private List<AtomicExpression> atomicExpr = new LinkedList<>();
	private boolean isOrCondition = false;
	/**
	 * The value -1 means the query has no LIMIT, and toString omits the clause for any negative
	 * value.
	 */
	private int limit = -1;

	/**
	 * Creates a new SOQLQuery based on the given input string.
	 * @param soqlString String representing an SOQL query.
	 * @throws InvalidSOQLQuery This exception is thrown if the SOQL query is not valid.
	 */
	public SOQLQuery(String soqlString) throws InvalidSOQLQuery {
		// Using a custom error listener in order to detect invalid SOQL queries.
		CustomErrorListener errorListener = new CustomErrorListener();
		final SOQLParser parser = createSOQLParser(soqlString, errorListener);

		// For the simple query there is no need to parse the advanced queries.
		final SOQLParser.SimpleQueryContext root = parser.simpleQuery();

		// Is the string a valid simple query?
		if (errorListener.containsError()) {
			// The tree is walked only when the parse had no errors, so the callbacks never see an
			// error-recovered tree.
			throw errorListener.getException();
		}

		final ParseTreeWalker walker = ParseTreeWalker.DEFAULT;
		walker.walk(visitor, root);
	}

	/**
	 * Static method checks a given string for a valid SOQL query syntax.
	 * @param soqlString String representing a SOQL query
	 * @return true, if the SOQL query is valid, false otherwise
	 */
	public static boolean isValidQuery(String soqlString) {
		// With throwException set to false the overload never throws, so this returns false only
		// when parsing reported an error.
		boolean valid = false;
		try {
			valid = isValidQuery(soqlString, false);
		} catch (InvalidSOQLQuery exception) {
			// not possible scenario
		}
		return valid;
	}

	/**
	 * Static method checks a given string for a valid SOQL query syntax.
	 * @param soqlString String representing a SOQL query
	 * @param throwException If set to {@code true}, an {@link InvalidSOQLQuery} exception is thrown if the given
	 *                       soqlString is not valid. If set to {@code false} this function returns {@code false} if
	 *                       the given soqlString is not valid.
	 * @return {@code true} if the given soqlString is a valid SOQL query or {@code false} if the given soqlString is
	 * not valid and throwException is {@code false}.
	 * @throws InvalidSOQLQuery If the given soqlString is not valid and throwException is set to {@code true}.
	 */
	public static boolean isValidQuery(String soqlString, boolean throwException) throws InvalidSOQLQuery {
		// Using a custom error listener in order to detect invalid SOQL Queries
		CustomErrorListener errorListener = new CustomErrorListener();
		final SOQLParser parser = createSOQLParser(soqlString, errorListener);

		// The parse result is discarded, and only the error listener decides validity.
		parser.advancedQuery();

		// Is there any error while parsing?
		if (errorListener.containsError()) {
			if (throwException) {
				throw errorListener.getException();
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates a Parser for the lexer and parser of the SOQL grammar using a given error listener.
	 * This function also removes the default error listeners from the parser and lexer.
	 * @param inputString Input string to create the parser for
	 * @param errorlisteners One or several error listener that should be added to the parser
	 * @return A SOQLParser object thats error listeners are removed and the newly given errorlistener added
	 */
	public static SOQLParser createSOQLParser(String inputString, ANTLRErrorListener... errorlisteners) {
		// Declaring Parser for complex query
		ANTLRInputStream input = new ANTLRInputStream(inputString);
		SOQLLexer lexer = new SOQLLexer(input);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		final SOQLParser parser = new SOQLParser(tokens);

		// Remove default error listener
		parser.removeErrorListeners();
		lexer.removeErrorListeners();

		// Add error listener
		for (ANTLRErrorListener listener : errorlisteners) {
			parser.addErrorListener(listener);
			// The same listener is added to the lexer so that token errors count as invalid
			// queries too.
			lexer.addErrorListener(listener);
		}
		return parser;
	}

	/**
	 * This function formats a given SOQL query string. It declares the string as one major sub-query. Multiple
	 * tokens (e.g. fields, conditions) are each written on one line.
	 * @param soqlString String to parse the SOQL query from
	 * @return The formatted SOQL query as string
	 * @throws InvalidSOQLQuery This excpetion is thrown if the query cannot be parsed
	 */
	public static String formatQuery(String soqlString) throws InvalidSOQLQuery {
		// Using a custom error listener in order to detect invalid SOQL Queries
		CustomErrorListener errorListener = new CustomErrorListener();
		final SOQLParser parser = createSOQLParser(soqlString, errorListener);

		// Parse Query
		final SOQLParser.AdvancedQueryContext queryContext = parser.advancedQuery();

		// Is there any error while parsing?
		if (errorListener.containsError()) {
			throw errorListener.getException();
		}

		// iterate over query and each child including context to build the formatted string
		StringBuilder formatedQuery = new StringBuilder();
		// Only the top-level children of the query are visited here. Nested contexts are flattened
		// by parseTreeToString.
		for (int i = 0; i < queryContext.getChildCount(); i++) {
			ParseTree child = queryContext.getChild(i);
			// EOF is skipped so that its placeholder text is not appended to the formatted query.
			if (child instanceof TerminalNode && ((TerminalNode) child).getSymbol().getType() != Token.EOF) {
				// add the symbol to the query
				formatedQuery.append(child.getText());

				// insert space for keywords
				int symbol = ((TerminalNode) child).getSymbol().getType();
				// Token types are compared by their generated numbers, so regenerating the grammar
				// with a different token order changes which keywords get a trailing space.
				if (symbol == 3 || symbol == 5 || symbol == 17 || symbol == 21) {
					formatedQuery.append(" ");
				}

			} else {
				// get the string of the context and append it to the query
				formatedQuery.append(parseTreeToString(child));

				// insert space for elements, except final for the last element
				if (i < queryContext.getChildCount() - 2) {
					if (child instanceof SOQLParser.ObjectListContext || child instanceof SOQLParser.WithExprsContext || child instanceof SOQLParser.GroupbyExprsContext
						|| child instanceof SOQLParser.ConditionExprsContext || child instanceof SOQLParser.OrderByExprsContext || child instanceof SOQLParser.LimitContext) {
						// Each of these clause contexts ends a line. Other contexts and keywords
						// are followed by one space instead.
						formatedQuery.append("\n");
					} else {
						formatedQuery.append(" ");
					}
				}
			}
		}
		return formatedQuery.toString();
	}

	/**
	 * This function returns all field names (respecting aliases) defined within the SELECT clause of a SOQL query.
	 * @param soqlString String to parse the SOQL query from
	 * @return A {@link List} with all field names defined within the SELECT clause of the given SOQL query
	 * @throws InvalidSOQLQuery This excpetion is thrown if the query cannot be parsed
	 */
	public static List<String> getFieldNames(String soqlString) throws InvalidSOQLQuery {
		// Using a custom error listener in order to detect invalid SOQL Queries
		CustomErrorListener errorListener = new CustomErrorListener();
		final SOQLParser parser = createSOQLParser(soqlString, errorListener);

		// Parse Query
		final SOQLParser.AdvancedQueryContext root = parser.advancedQuery();

		// Is there any error while parsing?
		if (errorListener.containsError()) {
			throw errorListener.getException();
		}

		// iterate over fields and parse field names/aliases
		LinkedList<String> fieldNames = new LinkedList<>();
		SOQLListener fieldVisitor = new SOQLBaseListener() {
			// The walker enters a node before its children, so the outer SELECT list is always
			// entered before any field list nested inside it. Flipping this flag then skips all
			// later lists.
			boolean firstFieldList = true;

			@Override
			public void enterFieldList(SOQLParser.FieldListContext fieldList) {
				// only parse first occurring FieldList (subqueries may contain FieldList as well)
				if (firstFieldList) {
					for (ParseTree tree : fieldList.children) {
						if (tree instanceof SOQLParser.FieldContext) {
							SOQLParser.FieldContext field = (SOQLParser.FieldContext) tree;
							for (ParseTree subtree : field.children) {
								if (subtree instanceof SOQLParser.AliasFieldContext) {
									SOQLParser.AliasFieldContext aliasField = (SOQLParser.AliasFieldContext) subtree;
									fieldNames.add(aliasField.getChild(0).getText());
								}
							}
						}
					}
					// set to false, so that additional FieldList contexts are not parsed
					firstFieldList = false;
				}
			}
		};
		ParseTreeWalker.DEFAULT.walk(fieldVisitor, root);
		return fieldNames;
	}

	/**
	 * This function returns the alias of each field defined within the SELECT clause of a SOQL query.
	 * In contrast to {@link SOQLQuery#getFieldNames} this function only returns the alias of a field, regardless
	 * of the field name, if an alias is defined. I.e. for a field {@code myRelationship.myField AS alias_1},
	 * the function {@code getFieldNames(query)} would return {@code myRelationship.myField} and
	 * {@code getFieldAliases(query) } would return {@code alias_1}. If the SELECT clause contains
	 * {@code myRelationship.myField}, getFieldNames() would return {@code myRelationship.myField} and getFieldAliases()
	 * would return {@code myField}.
	 * If a field reference does not contain an alias, as in {@code myRelationship.myField} or {@code count()}, the
	 * alias {@code myField} or {@code expr0}, respectively, is returned. If there are multiple unnamed fields, the
	 * alias is increased by one.
	 * @param soqlString String to parse the SOQL query from
	 * @return A {@link List} with all aliases defined within the SELECT clause of the given SOQL query
	 * @throws InvalidSOQLQuery This excpetion is thrown if the query cannot be parsed
	 */
	public static List<String> getFieldAliases(String soqlString) throws InvalidSOQLQuery {
		// Using a custom error listener in order to detect invalid SOQL Queries
		CustomErrorListener errorListener = new CustomErrorListener();
		final SOQLParser parser = createSOQLParser(soqlString, errorListener);

		// Parse Query
		final SOQLParser.AdvancedQueryContext root = parser.advancedQuery();

		// Is there any error while parsing?
		if (errorListener.containsError()) {
			throw errorListener.getException();
		}

		// iterate over fields and parse field names/aliases
		LinkedList<String> fieldAliases = new LinkedList<>();
		SOQLListener fieldVisitor = new SOQLBaseListener() {
			boolean firstFieldList = true;
			// The counter is shared by all fields of the list and only grows for unnamed fields.
			// For example, count() and max(x) without aliases become expr0 and expr1, and aliased
			// fields use no number.
			int exprCount = 0;

			@Override
			public void enterFieldList(SOQLParser.FieldListContext fieldList) {
				// only parse first occurring FieldList (subqueries may contain FieldList as well)
				if (firstFieldList) {
					for (ParseTree tree : fieldList.children) {
						if (tree instanceof SOQLParser.FieldContext) {
							SOQLParser.FieldContext field = (SOQLParser.FieldContext) tree;
							for (ParseTree subtree : field.children) {
								// check if the current element is of type AliasFieldContext
								if (subtree instanceof SOQLParser.AliasFieldContext) {
									SOQLParser.AliasFieldContext aliasCtx = (SOQLParser.AliasFieldContext) subtree;

									// check if alias exists
									if (aliasCtx.getChildCount() == 2) {
										// Two children means the field is followed by its alias,
										// so the alias text at index 1 is used.
										fieldAliases.add(subtree.getChild(1).getText());
									} else if (aliasCtx.getChild(0) instanceof SOQLParser.SimpleFieldContext) {
										fieldAliases.add(subtree.getChild(0).getText());
									} else if (aliasCtx.getChild(0) instanceof SOQLParser.CurrencyContext || aliasCtx.getChild(0) instanceof SOQLParser.ToLabelFunctionContext) {
										// This depends on the child order of these rules, because
										// the text at index 1 of the wrapper is taken as the name.
										fieldAliases.add(aliasCtx.getChild(0).getChild(1).getText());
									} else {
										// if the alias does not exist and the field is not a normal SimpleFieldContext, there is only one possible child left
										// that needs to be parsed (e.g. count())
										fieldAliases.add("expr" + exprCount++);
									}
								}
							}
						}
					}
					// set to false, so that additional FieldList contexts are not parsed
					firstFieldList = false;
				}
			}
		};
		ParseTreeWalker.DEFAULT.walk(fieldVisitor, root);
		return fieldAliases;
	}

	/**
	 * This function returns the name of each object defined within the FROM clause of a SOQL query.
	 * If the FROM clause contains multiple objects, e.g. {@code FROM myObject, myObject2}, then all object names defined
	 * are collected on a List.
	 * @param soqlString String to parse the SOQL query from
	 * @return A {@link List} with all object names defined within the FROM clause of the given SOQL query
	 * @throws InvalidSOQLQuery This excpetion is thrown if the query cannot be parsed
	 */
	public static List<String> getObjectNames(String soqlString) throws InvalidSOQLQuery {
		// Using a custom error listener in order to detect invalid SOQL Queries
		CustomErrorListener errorListener = new CustomErrorListener();
		final SOQLParser parser = createSOQLParser(soqlString, errorListener);

		// Parse Query
		final SOQLParser.AdvancedQueryContext root = parser.advancedQuery();

		// Is there any error while parsing?
		if (errorListener.containsError()) {
			throw errorListener.getException();
		}

		LinkedList<String> objectNames = new LinkedList<>();
		SOQLListener objectVisitor = new SOQLBaseListener() {
			@Override
			public void enterObjectList(SOQLParser.ObjectListContext objectList) {
				for (ParseTree tree : objectList.children) {
					if (tree instanceof SOQLParser.ObjectContext) {
						// Only the first child of each object context is taken as the name, and
						// later children are ignored.
						objectNames.add(tree.getChild(0).getText());
					}
				}
			}
		};
		ParseTreeWalker.DEFAULT.walk(objectVisitor, root);

		return objectNames;
	}

	/**
	 * This function iterates over all children of a ParseTree and its subtrees. All tokens and symbols are
	 * concatinated to a string and returned.
	 * @param tree The ParseTree to lift to a String
	 * @return The string representation of the given ParseTree
	 */
	private static String parseTreeToString(ParseTree tree) {
		// Every leaf is preceded by one space, including punctuation. For example, leaves Id ,
		// Name give " Id , Name" with a leading space.
		String subQuery = "";
		for (int i = 0; i < tree.getChildCount(); i++) {
			ParseTree subTree = tree.getChild(i);
			if (subTree instanceof ParserRuleContext) {
				ParserRuleContext ctx = (ParserRuleContext) subTree;
				for (ParseTree t : ctx.children) {
					if (t.getChildCount() == 0) {
						// Leaves of token type 33 are appended without the leading space that
						// every other leaf gets; the type is matched by number, like the keyword
						// check in formatQuery.
						if (t instanceof TerminalNode && ((TerminalNode) t).getSymbol().getType() == 33) {
							// for string literals the full subtree needs to be added, so that spaces inside the quotations
							// are not sepearted by more than one space
							subQuery += t.getText();
						} else {
							// only write the text of the leaf and add a space
							subQuery += " " + t.getText();
						}
					}
					// A leaf has no children, so this recursion returns an empty string for it and
					// each leaf is written only once.
					subQuery += parseTreeToString(t);
				}
			} else {
				if (subTree instanceof TerminalNode && ((TerminalNode) subTree).getSymbol().getType() == 33) {
					// add text and no space, as space is already added before string literal
					subQuery += subTree.getText();
				} else {
					// only write the text of the leaf and add a space
					subQuery += " " + subTree.getText();
				}
			}
		}
		return subQuery;
	}

	/**
	 * Parses the orderings of the query. Calls the parseOrder() method for each child.
	 * @param order OrderBy context of the query.
	 */
	private void parseOrders(SOQLParser.SimpleOrderByExprsContext order) {
		for (ParseTree child : order.children) {
			if (child instanceof SOQLParser.SimpleOrderByExprContext) {
				addOrderBy(parseOrder((SOQLParser.SimpleOrderByExprContext) child));
			} // end-if: child is Sorting order expression
		}
	}

	/**
	 * Parses the order of one field of the query.
	 * @param order OrderBy context of the query.
	 * @return OrderBy object for one field of the query.
	 */
	private OrderBy parseOrder(SOQLParser.SimpleOrderByExprContext order) {
		// The field stays null when the ordering has no simple field child. Without an explicit
		// sort order, ASCENDING is used.
		String field = null;
		SortingOrder sortingOrder = SortingOrder.ASCENDING;

		for (ParseTree child : order.children) {
			if (child instanceof SOQLParser.SimpleFieldContext) {
				field = child.getText();
			}

			if (child instanceof SOQLParser.SortorderContext) {
				// ASC in any case selects ascending, DESC descending.
				if ("asc".equalsIgnoreCase(child.getText())) {
					sortingOrder = SortingOrder.ASCENDING;
				} else {
					sortingOrder = SortingOrder.DESCENDING;
				}
			}
		}
		return new OrderBy(field, sortingOrder);
	}

	/**
	 * Parses the object of the query.
	 * @param object Object context of the query.
	 */
	private void parseObject(SOQLParser.SimpleObjectContext object) {
		// Only the first terminal is used as the object name.
		for (ParseTree child : object.children) {
			if (child instanceof TerminalNode) {
				setObject(child.getText());
				return;
			}
		}
	}

	/**
	 * Parses all the fields from the query. Calls the addField() method for each field of the query.
	 * @param fields Field context of the query.
	 */
	private void parseFields(SOQLParser.SimpleFieldListContext fields) {

		for (ParseTree child : fields.children) {
			if (child instanceof SOQLParser.SimpleFieldContext) {
				ParseTree fieldChild = child.getChild(0);
				// Only a field that is a plain token is supported. Any nested rule aborts the
				// constructor with a RuntimeException rather than InvalidSOQLQuery.
				if (fieldChild instanceof TerminalNode) {
					addField(fieldChild.getText());
				} else {
					throw new RuntimeException("Cannot handle subqueries");
				}
			}
		}
	}

	/**
	 * Parses the limit of the query.
	 * @param limit Limit context of the query.
	 */
	private void parseLimit(SOQLParser.LimitContext limit) {
		for (ParseTree child : limit.children) {
			if (child instanceof TerminalNode) {
				// Integer.parseInt throws NumberFormatException for values beyond int range, for
				// example 3000000000.
				setLimit(Integer.parseInt(child.getText()));
				return;
			}
		}
	}

	/**
	 * Parses all atomic expressions of the query.
	 * @param atomicExpr Atomic expression context of the query.
	 */
	private void parseAtomicExpression(SOQLParser.SimpleAtomicExprContext atomicExpr) {
		// If several children match, the last one wins, and the result is added once per atomic
		// expression.
		AtomicExpression expr = null;
		for (ParseTree child : atomicExpr.children) {

			if (child instanceof SOQLParser.FieldexprContext) {
				// The expression is expected to be exactly name, operator and value, in that
				// order.
				if (child.getChildCount() != 3) {
					throw new RuntimeException("FieldexprContext: ChildCount != 3");
				}
				final String name = child.getChild(0).getText();
				final ComparisonOperator operator = ComparisonOperator.fromString(child.getChild(1).getText());
				final String value = child.getChild(2).getText();
				expr = new AtomicExpression(name, operator, value);
			}


			if (child instanceof SOQLParser.SimpleSetexprContext) {
				// The name is read from index 0, the operator from index 1 and the value from
				// index 3. Indices 2 and 4 are not read.
				if (child.getChildCount() == 5) {
					final String name = child.getChild(0).getText();
					final ParseTree nestedOperator = child.getChild(1);

					// Check if nestedOperator is complex like "not in" or "not like"
					String operatorString = "";
					if (nestedOperator.getChildCount() > 1) {
						operatorString = nestedOperator.getChild(0).getText();
						// A multi-token operator is joined with single spaces, so the tokens not
						// and in give "not in".
						for (int i = 1; i < nestedOperator.getChildCount(); i++) {
							operatorString += " " +nestedOperator.getChild(i).getText();
						}
					} else {
						operatorString = nestedOperator.getText();
					}

					final ComparisonOperator operator = ComparisonOperator.fromString(operatorString);
					final String value = child.getChild(3).getText();
					expr = new AtomicExpression(name, operator, value);
				} else {
					throw new RuntimeException("SimpleSetexprContext: ChildCount != 5");
				}
			}
		}
		addAtomicExpression(expr);
	}

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public List<String> getFields() {
		// The getters return copies, but the setters keep the given list itself, so later changes
		// to that list show up in this query.
		return new LinkedList<>(fields);
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	private void addField(String field) {
		fields.add(field);
	}

	private void addOrderBy(final OrderBy orderBy) {
		this.orderBy.add(orderBy);
	}

	public void setOrderBy(List<OrderBy> orderBy) {
		this.orderBy = orderBy;
	}

	public List<OrderBy> getOrderBy() {
		return new LinkedList<>(orderBy);
	}

	private void addAtomicExpression(final AtomicExpression atomicExpr) {
		this.atomicExpr.add(atomicExpr);
	}

	public void setAtomicExpression(List<AtomicExpression> atomicExpr) {
		this.atomicExpr = atomicExpr;
	}

	public List<AtomicExpression> getAtomicExpressions() {
		return new LinkedList<>(atomicExpr);
	}

	public boolean isAndCondition() {
		// AND and OR share one flag, so AND is simply the negation of OR.
		return !isOrCondition;
	}

	public void setAndCondition(boolean isAndCondition) {
		this.isOrCondition = !isAndCondition;
	}

	public boolean isOrCondition() {
		return isOrCondition;
	}

	public void setOrCondition(boolean isOrCondition) {
		this.isOrCondition = isOrCondition;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * The separator is written only between elements, so an empty list appends nothing.
	 */
	private static StringBuilder append(StringBuilder b, final String separator, final List<?> l) {
		boolean first = true;
		for (Object elem : l) {
			if (!first) {
				b.append(separator);
			} else {
				first = false;
			}
			b.append(elem.toString());
		}
		return b;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();

		b.append("SELECT ");
		append(b, ", ", getFields())
			.append(" FROM ")
			.append(getObject());

		if (!getAtomicExpressions().isEmpty()) {
			// Each expression gets its own parentheses. For example, expressions a and b with OR
			// give "WHERE (a) OR (b)".
			b.append("\nWHERE (");
			if (isOrCondition()) {
				append(b, ") OR (", getAtomicExpressions());
			}
			if (isAndCondition()) {
				append(b, ") AND (", getAtomicExpressions());
			}
			if (!isAndCondition() && !isOrCondition()) {
				append(b, "", getAtomicExpressions());
			}
			b.append(")");
		}

		if (!getOrderBy().isEmpty()) {
			b.append("\nORDER BY ");
			append(b, ", ", getOrderBy());
		}

		// A limit of 0 is still printed. Only negative values, such as the default -1, leave out
		// the LIMIT clause.
		if (getLimit() >= 0) {
			b.append("\nLIMIT ")
				.append(getLimit());
		}

		return b.toString();
	}
}
