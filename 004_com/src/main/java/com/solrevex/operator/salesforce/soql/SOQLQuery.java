package com.solrevex.operator.salesforce.soql;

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
 * SOQLQuery: Checks if a SOQL query string is valid.
 *
 */
public class SOQLQuery {

    /**
     * A SOQLListener which extracts all single, simple subexpressions from SOQL query.
     *
     * Only simple object and field names are supported. You can't construct subqueries from strings!
     */
    private SOQLListener visitor = new SOQLBaseListener() {
        /**
         * Is a simple object expression {@code "Account"} found, extract the object's name.
         *
         * @param ctx Current parser context.
         */
        @Override
        public void enterSimpleObject(SOQLParser.SimpleObjectContext ctx) {
            parseObject(ctx);
        }

        /**
         * Is a simple field list {@code "name, url"} found, extract the field names.
         *
         * @param ctx Current parser context.
         */
        @Override
        public void enterSimpleFieldList(SOQLParser.SimpleFieldListContext ctx) {
            parseFields(ctx);
        }

        /**
         * Is a simple disjunction expression with an {@code "OR"} condition found.
         *
         * @param ctx Current parser context.
         */
        @Override
        public void enterSimpleDisjunctionExpr(SOQLParser.SimpleDisjunctionExprContext ctx) {
            isOrCondition = true;
        }

        /**
         * Is a simple atomic field, which is part of a disjunction expression found, extract
         * corresponding simple atomic expression.
         *
         * @param ctx Current parser context.
         */
        @Override
        public void enterSimpleAtomicExpr(SOQLParser.SimpleAtomicExprContext ctx) {
            parseAtomicExpression(ctx);
        }

        /**
         * Is a simple expression of the {@code "ORDER BY"} part found, extract list of
         * corresponding {@link OrderBy}s.
         *
         * @param ctx Current parser context.
         */
        @Override
        public void enterSimpleOrderByExprs(SOQLParser.SimpleOrderByExprsContext ctx) {
            parseOrders(ctx);
        }

        /**
         * Is the {@code "LIMIT"} part found, set the limit.
         *
         * @param ctx Current parser context.
         */
        @Override
        public void enterLimit(SOQLParser.LimitContext ctx) {
            parseLimit(ctx);
        }
    };

    /**
     * SOQL object name.
     */
    private String object;

    /**
     * SOQL fields to select.
     */
    private List<String> fields = new LinkedList<>();

    /**
     * SOQL orderings associated with the selection.
     */
    private List<OrderBy> orderBy = new LinkedList<>();

    /**
     * SOQL atomic expressions associated with the selection.
     */
    private List<AtomicExpression> atomicExpr = new LinkedList<>();

    /**
     * Initially assume AND conditions.
     */
    private boolean isOrCondition = false;

    /**
     * SOQL limit. By default set to -1, which means no limit.
     */
    private int limit = -1;

    /**
     * Constructs a new {@code SOQLQuery} object from a SOQL query string. Allow only simple SOQL
     * queries. For advanced queries use the static methods provided by this class.
     *
     * Parse tree is created in format {@code SELECT <field1>, <field2> FROM <object>}.
     *
     * @param soqlString SOQL query string.
     * @throws InvalidSOQLQuery is thrown if query is invalid.
     */
    public SOQLQuery(String soqlString) throws InvalidSOQLQuery {
        // Each call builds its own listener and parser, so error state is never shared between
        // queries.
        CustomErrorListener errorListener = new CustomErrorListener();
        SOQLParser parser = createSOQLParser(soqlString, errorListener);

        // Only the simple grammar is accepted here, so any query that needs the advanced rule ends
        // up in the error listener.
        SOQLParser.SimpleQueryContext root = parser.simpleQuery();
        // The check runs before the walk so that no fields are filled from a tree the parser built
        // while recovering from an error.
        if (errorListener.containsError()) {
            throw errorListener.getException();
        }
        // walk parse tree and construct SOQLQuery object
        ParseTreeWalker.DEFAULT.walk(visitor, root);
    }

    /**
     * Checks whether the {@code soqlString} defines a valid SOQL query.
     *
     * @param soqlString SOQL query string, which may contain only simple queries.
     * @return {@code true}, if a valid SOQL String has been passed, {@code false} otherwise
     */
    public static boolean isValidQuery(String soqlString) {
        boolean valid = false;
        // returns a boolean without throwing an exception
        try {
            // With false the called method returns instead of throwing, so the catch only
            // satisfies the checked exception declaration and valid stays false only for an
            // invalid query.
            valid = isValidQuery(soqlString, false);
        } catch (InvalidSOQLQuery e) {
        }
        return valid;
    }

    /**
     * A flexible method to check whether a SOQL query is valid or not.
     *
     * @param soqlString SOQL query string.
     * @param throwException boolean to distinguish between throwing an Exception or just return
     *        false.
     * @return true, if a valid SOQL String has been passed. false otherwise
     * @throws InvalidSOQLQuery is thrown if query is invalid and throwException is set to true
     */
    public static boolean isValidQuery(String soqlString, boolean throwException) throws InvalidSOQLQuery {
        // create custom error listener, which gets messages directly from the parser
        CustomErrorListener errorListener = new CustomErrorListener();
        // try to parse string
        SOQLParser parser = createSOQLParser(soqlString, errorListener);

        // The returned tree is not needed, because parsing is run only for the errors it reports
        // to the listener.
        parser.advancedQuery();
        // check if parser caught errors
        if (errorListener.containsError()) {
            if (throwException) {
                throw errorListener.getException();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns an initialized {@link SOQLParser} object and it's {@link SOQLLexer}.
     *
     * @param inputString Text to parse.
     * @param errorlisteners Optional list of {@link ANTLRErrorListener}s to get parser error
     *        messages.
     * @return A {@code SOQLParser} object, which is initialized with a {@code SOQLLexer} object. The
     *         {@code inputString} is passed to both of them as they need to process the
     *         {@code org.antlr.v4.runtime.ANTLRInputStream}.
     */
    public static SOQLParser createSOQLParser(String inputString, ANTLRErrorListener... errorlisteners) {
        // The same listeners are attached to both lexer and parser below, so token errors and
        // grammar errors are reported alike.
        ANTLRInputStream input = new ANTLRInputStream(inputString);
        // Create the lexer
        SOQLLexer lexer = new SOQLLexer(input);
        // Create a buffer of tokens pulled from the lexer
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        // Create a parser that feeds off the tokens buffer
        SOQLParser parser = new SOQLParser(tokens);
        // remove the error listeners from lexer and parser
        parser.removeErrorListeners();
        // Removing the default listeners means errors reach only the listeners passed in. With
        // none passed, errors are reported nowhere and parsing just continues.
        lexer.removeErrorListeners();
        // add any custom error listeners to lexer and parser
        for (ANTLRErrorListener listener : errorlisteners) {
            parser.addErrorListener(listener);
            lexer.addErrorListener(listener);
        }
        return parser;
    }

    /**
     * Formats a given SOQL query, depending on the parse tree context, i.e. ORDERBY, SELECT, etc.
     * begins on a new line.
     *
     * @param soqlString SOQL query string, which may contain also advanced queries.
     * @return Returns a formated SOQL query.
     * @throws InvalidSOQLQuery is thrown if query is invalid.
     */
    public static String formatQuery(String soqlString) throws InvalidSOQLQuery {
        CustomErrorListener errorListener = new CustomErrorListener();
        SOQLParser parser = createSOQLParser(soqlString, errorListener);

        // Only the direct children of the root decide line breaks. Everything below them is
        // flattened onto one line by parseTreeToString.
        SOQLParser.AdvancedQueryContext queryContext = parser.advancedQuery();
        // check if parser caught errors
        if (errorListener.containsError()) {
            throw errorListener.getException();
        }
        // reconstruct soqlQuery string
        StringBuilder formatedQuery = new StringBuilder();
        for (int i = 0; i < queryContext.getChildCount(); i++) {
            ParseTree child = queryContext.getChild(i);
            // make an exception for simple terminal nodes
            if (child instanceof TerminalNode && ((TerminalNode) child).getSymbol().getType() != Token.EOF) {
                formatedQuery.append(child.getText());
                // dependent on simple tokens (by token type), we have to add a space as delimiter
                int symbol = ((TerminalNode) child).getSymbol().getType();
                // Only these token types get a trailing space. Any other top-level token is glued
                // directly to what follows.
                if (symbol == 3 || symbol == 5 || symbol == 17 || symbol == 21) {
                    formatedQuery.append(" ");
                }
            } else {
                // recursively reconstruct the current parse tree and parse it to a string
                formatedQuery.append(parseTreeToString(child));
                // if there is still some subtree behind the current tree, add a delimiter
                if (i < queryContext.getChildCount() - 2) {
                    // After these clause types the next part starts on a new line. After any other
                    // subtree a single space is used.
                    if (child instanceof SOQLParser.ObjectListContext
                        || child instanceof SOQLParser.WithExprsContext
                        || child instanceof SOQLParser.GroupbyExprsContext
                        || child instanceof SOQLParser.ConditionExprsContext
                        || child instanceof SOQLParser.OrderByExprsContext
                        || child instanceof SOQLParser.LimitContext) {
                        formatedQuery.append("\n");
                    } else { // else add a whitespace as delimiter
                        formatedQuery.append(" ");
                    }
                }
            }
        }
        return formatedQuery.toString();
    }

    /**
     * Helper method to retrieve the fields of a SOQL query string.
     *
     * @param soqlString SOQL query string.
     * @return List of defined fieldNames specified in the SOQL query.
     * @throws InvalidSOQLQuery is thrown if query is invalid.
     */
    public static List<String> getFieldNames(String soqlString) throws InvalidSOQLQuery {
        CustomErrorListener errorListener = new CustomErrorListener();
        SOQLParser parser = createSOQLParser(soqlString, errorListener);

        SOQLParser.AdvancedQueryContext root = parser.advancedQuery();
        // check if parser caught errors
        if (errorListener.containsError()) {
            throw errorListener.getException();
        }
        // extract the fields from FieldListContext
        final List<String> fieldNames = new LinkedList<>();
        SOQLListener fieldVisitor = new SOQLBaseListener() {
            // ParseTreeWalker enters nodes in pre-order, so the first FieldList entered is the
            // outermost one and any lists nested in it come later.
            boolean firstFieldList = true;

            /**
             * Do not consider possibly existing subqueries! Collects the text of each aliased
             * field of the top-level field list.
             *
             * @param ctx Current parser context.
             */
            @Override
            public void enterFieldList(SOQLParser.FieldListContext ctx) {
                if (firstFieldList) {
                    // extract all subtrees with type FieldContext
                    for (ParseTree tree : ctx.children) {
                        if (tree instanceof SOQLParser.FieldContext) {
                            SOQLParser.FieldContext field = (SOQLParser.FieldContext) tree;
                            // the AliasFieldContext children of each FieldContext cover the
                            // possible naming
                            for (ParseTree subTree : field.children) {
                                if (subTree instanceof SOQLParser.AliasFieldContext) {
                                    SOQLParser.AliasFieldContext aliasField =
                                        (SOQLParser.AliasFieldContext) subTree;
                                    // Child 0 is the field without its alias. getText joins token
                                    // texts without whitespace, without original spacing.
                                    fieldNames.add(aliasField.getChild(0).getText());
                                }
                            }
                        }
                    }
                    // since we just want to catch the first FieldListContext, the top-level one, we
                    // add a boolean condition for that
                    firstFieldList = false;
                }
            }

        };
        // walk through labeled SOQL parse tree
        ParseTreeWalker.DEFAULT.walk(fieldVisitor, root);
        return fieldNames;
    }

    /**
     * Helper method to retrieve the alias of fields of a SOQL query string.
     *
     * @param soqlString SOQL query string.
     * @return List of defined fields specified in the SOQL query string.
     * @throws InvalidSOQLQuery is thrown if query is invalid.
     */
    public static List<String> getFieldAliases(String soqlString) throws InvalidSOQLQuery {
        CustomErrorListener errorListener = new CustomErrorListener();
        SOQLParser parser = createSOQLParser(soqlString, errorListener);

        SOQLParser.AdvancedQueryContext root = parser.advancedQuery();
        // check if parser caught errors
        if (errorListener.containsError()) {
            throw errorListener.getException();
        }
        // extract the fields from FieldListContext
        final List<String> fieldAliases = new LinkedList<>();
        SOQLListener fieldVisitor = new SOQLBaseListener() {
            boolean firstFieldList = true;
            // Counts only fields that get neither an explicit nor a derived name. With two such
            // fields, they are named expr0 and expr1 no matter how many named fields come between
            // them.
            int exprCount = 0;

            /**
             * Do not consider possibly existing subqueries! If a field is named by the client,
             * that name is used. Otherwise a field gets a default naming of
             * {@code "expr + counter_integer"}.
             *
             * @param ctx Current parser context.
             */
            @Override
            public void enterFieldList(SOQLParser.FieldListContext ctx) {
                if (firstFieldList) {
                    // extract all subtrees with type FieldContext
                    for (ParseTree tree : ctx.children) {
                        if (tree instanceof SOQLParser.FieldContext) {
                            SOQLParser.FieldContext field = (SOQLParser.FieldContext) tree;
                            // the AliasFieldContext children of each FieldContext cover the
                            // possible naming
                            for (ParseTree subtree : field.children) {
                                if (subtree instanceof SOQLParser.AliasFieldContext) {
                                    SOQLParser.AliasFieldContext aliasCtx =
                                        (SOQLParser.AliasFieldContext) subtree;
                                    // if there are exactly two children, the second one is the
                                    // alias
                                    if (aliasCtx.getChildCount() == 2) {
                                        // Index 1 is the alias that follows the field, and it
                                        // takes precedence over every other naming rule.
                                        fieldAliases.add(subtree.getChild(1).getText());
                                    } else if (aliasCtx.getChild(0) instanceof SOQLParser.SimpleFieldContext) {
                                        fieldAliases.add(subtree.getChild(0).getText());
                                        // else we have a possibly formated field, so use the
                                        // wrapped field name
                                    } else if (aliasCtx.getChild(0) instanceof SOQLParser.CurrencyContext
                                            || aliasCtx.getChild(0) instanceof SOQLParser.ToLabelFunctionContext) {
                                        // Inside these wrappers index 1 is taken as the wrapped
                                        // field name, so the wrapped field's name is reported
                                        // rather than the whole call.
                                        fieldAliases.add(aliasCtx.getChild(0).getChild(1).getText());
                                    } else {
                                        // other fields are named "expr" plus a counter by default
                                        fieldAliases.add("expr" + exprCount++);
                                    }
                                }
                            }
                        }
                    }
                    // since we just want to catch the first FieldListContext, the top-level one, we
                    // add a boolean condition for that
                    firstFieldList = false;
                }
            }

        };
        // walk through labeled SOQL parse tree
        ParseTreeWalker.DEFAULT.walk(fieldVisitor, root);
        return fieldAliases;
    }

    /**
     * Helper method to retrieve the objects (especially Lookups) of a SOQL query string.
     *
     * @param soqlString SOQL query string.
     * @return List of defined object or subobject specified in the SOQL query string.
     * @throws InvalidSOQLQuery is thrown if query is invalid.
     */
    public static List<String> getObjectNames(String soqlString) throws InvalidSOQLQuery {
        CustomErrorListener errorListener = new CustomErrorListener();
        SOQLParser parser = createSOQLParser(soqlString, errorListener);

        SOQLParser.AdvancedQueryContext root = parser.advancedQuery();
        // check if parser caught errors
        if (errorListener.containsError()) {
            throw errorListener.getException();
        }
        // extract the objects from ObjectListContext and FROM
        final List<String> objectNames = new LinkedList<>();
        SOQLListener objectVisitor = new SOQLBaseListener() {

            /**
             * Do not consider possibly existing subqueries! Only map the object/subobject
             * combination to a {@code "String(o1.so1.so2.so3.so4...)"}.
             *
             * @param ctx Current parser context.
             */
            @Override
            public void enterObjectList(SOQLParser.ObjectListContext ctx) {
                // This runs for every ObjectList the walker enters, and names are added in the
                // order the walker reaches them.
                for (ParseTree tree : ctx.children) {
                    // add each object's (sub)object text and add it to the list
                    if (tree instanceof SOQLParser.ObjectContext) {
                        // Only the first child's text is kept, with tokens joined without
                        // whitespace, for example o1.so1.so2.
                        objectNames.add(tree.getChild(0).getText());
                    }
                }
            }
        };
        // walk through labeled SOQL parse tree
        ParseTreeWalker.DEFAULT.walk(objectVisitor, root);
        return objectNames;
    }

    /**
     * Helper method to reconstruct each parse tree string by recursively processing its subtrees
     * which are instances of {@link ParserRuleContext} and {@link TerminalNode}.
     *
     * @param tree Current parse tree.
     * @return String, which represents the parse tree in its original formatting.
     */
    private static String parseTreeToString(ParseTree tree) {
        // Every terminal except type 33 gets a leading space, so the result usually starts with a
        // space.
        String subQuery = "";
        // if parse tree has children, process them recursively
        for (int i = 0; i < tree.getChildCount(); i++) {
            ParseTree subTree = tree.getChild(i);
            if (subTree instanceof ParserRuleContext) {
                ParserRuleContext ctx = (ParserRuleContext) subTree;
                // process subtree's children
                for (ParseTree t : ctx.children) {
                    // terminal tokens of type 33 are appended without a leading whitespace
                    if (t.getChildCount() == 0) {
                        if (t instanceof TerminalNode && ((TerminalNode) t).getSymbol().getType() == 33) {
                            subQuery += t.getText();
                        } else {
                            subQuery += " " + t.getText();
                        }
                    }
                    subQuery += parseTreeToString(t);
                }
            } else {
                // terminal tokens of type 33 are appended without a leading whitespace
                if (subTree instanceof TerminalNode && ((TerminalNode) subTree).getSymbol().getType() == 33) {
                    subQuery += subTree.getText();
                } else {
                    subQuery += " " + subTree.getText();
                }
            }
        }
        return subQuery;
    }

    /**
     * Adds an {@link OrderBy} for each simple order by expression.
     *
     * @param order Order by expressions context.
     */
    private void parseOrders(SOQLParser.SimpleOrderByExprsContext order) {
        for (ParseTree child : order.children) {
            if (child instanceof SOQLParser.SimpleOrderByExprContext) {
                // Order entries are appended in query order, which toString keeps.
                addOrderBy(parseOrder((SOQLParser.SimpleOrderByExprContext) child));
            }
        }
    }

    /**
     * Retrieve data needed to construct an {@link OrderBy} object.
     *
     * @param order Order by expression context.
     */
    private OrderBy parseOrder(SOQLParser.SimpleOrderByExprContext order) {
        String field = null;
        // Without a sort order child the ordering stays ascending.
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
        // field stays null if no simple field child is present.
        return new OrderBy(field, sortingOrder);

    }

    /**
     * Retrieve the object name.
     *
     * @param object Object context.
     */
    private void parseObject(SOQLParser.SimpleObjectContext object) {
        for (ParseTree child : object.children) {
            // Only the first terminal child is used. If there is none, object keeps its previous
            // value, which is null on a fresh instance.
            if (child instanceof TerminalNode) {
                setObject(child.getText());
                return;
            }
        }
    }

    /**
     * Retrieve the field names.
     *
     * @param fields Field list context.
     */
    private void parseFields(SOQLParser.SimpleFieldListContext fields) {
        for (ParseTree child : fields.children) {
            if (child instanceof SOQLParser.SimpleFieldContext) {
                // first child of the SimpleFieldContext
                ParseTree fieldChild = child.getChild(0);
                if (fieldChild instanceof TerminalNode) {
                    addField(fieldChild.getText());
                } else {
                    // This unchecked exception escapes the constructor instead of
                    // InvalidSOQLQuery.
                    throw new RuntimeException("Cannot handle subqueries");
                }
            }
        }
    }

    /**
     * Retrieve the limit.
     *
     * @param limit Abstract syntax tree (AST) to retrieve limit from.
     */
    private void parseLimit(SOQLParser.LimitContext limit) {
        for (ParseTree child : limit.children) {
            if (child instanceof TerminalNode) {
                // Integer.parseInt throws NumberFormatException for a number outside the int
                // range. The return stops after the first terminal.
                setLimit(Integer.parseInt(child.getText()));
                return;
            }
        }
    }

    /**
     * Retrieve data needed to construct an {@code AtomicExpression} object.
     *
     * @param atomicExpr Atomic expression context.
     */
    private void parseAtomicExpression(SOQLParser.SimpleAtomicExprContext atomicExpr) {
        // If several matching children exist the last one wins. If none matches, null is added to
        // the list.
        AtomicExpression expr = null;
        for (ParseTree child : atomicExpr.children) {
            if (child instanceof SOQLParser.FieldexprContext) {
                // Index 0 is the field name, 1 the operator and 2 the value.
                if (child.getChildCount() != 3) {
                    throw new RuntimeException("FieldexprContext: ChildCount != 3");
                }
                String name = child.getChild(0).getText();
                ComparisonOperator operator = ComparisonOperator.fromString(child.getChild(1).getText());
                String value = child.getChild(2).getText();
                expr = new AtomicExpression(name, operator, value);
            }
            if (child instanceof SOQLParser.SimpleSetexprContext) {
                if (child.getChildCount() == 5) {
                    String name = child.getChild(0).getText();
                    ParseTree nestedOperator = child.getChild(1);
                    String operatorString = "";
                    // Operator tokens are joined with single spaces, so tokens a and b become "a
                    // b" whatever the original spacing. ComparisonOperator.fromString sees that
                    // joined form.
                    if (nestedOperator.getChildCount() > 1) {
                        operatorString = nestedOperator.getChild(0).getText();
                        for (int i = 1; i < nestedOperator.getChildCount(); i++) {
                            operatorString += " " + nestedOperator.getChild(i).getText();
                        }
                    } else {
                        operatorString = nestedOperator.getText();
                    }
                    ComparisonOperator operator = ComparisonOperator.fromString(operatorString);
                    // Index 3 is used as the value, the fifth child is not read, and index 2 is
                    // skipped.
                    String value = child.getChild(3).getText();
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
        // Getters return copies, so callers cannot change the internal lists through them.
        return new LinkedList<>(fields);
    }

    public void setFields(List<String> fields) {
        // The caller's list itself is kept, and later additions during parsing would go into it.
        this.fields = fields;
    }

    private void addField(String field) {
        fields.add(field);
    }

    private void addOrderBy(OrderBy orderBy) {
        this.orderBy.add(orderBy);
    }

    public void setOrderBy(List<OrderBy> orderBy) {
        this.orderBy = orderBy;
    }

    public List<OrderBy> getOrderBy() {
        return new LinkedList<>(orderBy);
    }

    private void addAtomicExpression(AtomicExpression atomicExpr) {
        this.atomicExpr.add(atomicExpr);
    }

    public void setAtomicExpression(List<AtomicExpression> atomicExpr) {
        this.atomicExpr = atomicExpr;
    }

    public List<AtomicExpression> getAtomicExpressions() {
        return new LinkedList<>(atomicExpr);
    }

    public boolean isAndCondition() {
        return !isOrCondition;
    }

    public void setAndCondition(boolean isAndCondition) {
        // Both conditions are stored in one boolean, so isAndCondition and isOrCondition always
        // return opposite values.
        isOrCondition = !isAndCondition;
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
        // Any negative value makes toString omit the LIMIT clause.
        this.limit = limit;
    }

    /**
     * The separator goes only between elements, so [a, b, c] with ", " gives "a, b, c", and an
     * empty list appends nothing.
     */
    private static StringBuilder append(StringBuilder b, String separator, List<?> l) {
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
        append(b, ", ", getFields()).append(" FROM ").append(getObject());
        if (!getAtomicExpressions().isEmpty()) {
            // With two expressions x and y combined by OR this gives "WHERE (x) OR (y)". A single
            // expression gives "WHERE (x)".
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
        // Zero is printed as LIMIT 0, because only negative values mean no limit.
        if (getLimit() >= 0) {
            b.append("\nLIMIT ").append(getLimit());
        }
        return b.toString();
    }
}
