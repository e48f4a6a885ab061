package com.solrevex.operator.salesforce.soql;

import org.antlr.v4.runtime.misc.NotNull;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link SOQLParser}.
 */
public interface SOQLListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link SOQLParser#conditionExprs}.
	 * @param ctx the parse tree
	 */
	void enterConditionExprs(@NotNull SOQLParser.ConditionExprsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#conditionExprs}.
	 * @param ctx the parse tree
	 */
	void exitConditionExprs(@NotNull SOQLParser.ConditionExprsContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#dateformula}.
	 * @param ctx the parse tree
	 */
	void enterDateformula(@NotNull SOQLParser.DateformulaContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#dateformula}.
	 * @param ctx the parse tree
	 */
	void exitDateformula(@NotNull SOQLParser.DateformulaContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#simpleSetvaluelist}.
	 * @param ctx the parse tree
	 */
	void enterSimpleSetvaluelist(@NotNull SOQLParser.SimpleSetvaluelistContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#simpleSetvaluelist}.
	 * @param ctx the parse tree
	 */
	void exitSimpleSetvaluelist(@NotNull SOQLParser.SimpleSetvaluelistContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#dateFunctionlist}.
	 * @param ctx the parse tree
	 */
	void enterDateFunctionlist(@NotNull SOQLParser.DateFunctionlistContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#dateFunctionlist}.
	 * @param ctx the parse tree
	 */
	void exitDateFunctionlist(@NotNull SOQLParser.DateFunctionlistContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#valueEOF}.
	 * @param ctx the parse tree
	 */
	void enterValueEOF(@NotNull SOQLParser.ValueEOFContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#valueEOF}.
	 * @param ctx the parse tree
	 */
	void exitValueEOF(@NotNull SOQLParser.ValueEOFContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#groupbyExprlist}.
	 * @param ctx the parse tree
	 */
	void enterGroupbyExprlist(@NotNull SOQLParser.GroupbyExprlistContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#groupbyExprlist}.
	 * @param ctx the parse tree
	 */
	void exitGroupbyExprlist(@NotNull SOQLParser.GroupbyExprlistContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#simpleConditionExpr}.
	 * @param ctx the parse tree
	 */
	void enterSimpleConditionExpr(@NotNull SOQLParser.SimpleConditionExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#simpleConditionExpr}.
	 * @param ctx the parse tree
	 */
	void exitSimpleConditionExpr(@NotNull SOQLParser.SimpleConditionExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#value}.
	 * @param ctx the parse tree
	 */
	void enterValue(@NotNull SOQLParser.ValueContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#value}.
	 * @param ctx the parse tree
	 */
	void exitValue(@NotNull SOQLParser.ValueContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#typeOfExpr}.
	 * @param ctx the parse tree
	 */
	void enterTypeOfExpr(@NotNull SOQLParser.TypeOfExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#typeOfExpr}.
	 * @param ctx the parse tree
	 */
	void exitTypeOfExpr(@NotNull SOQLParser.TypeOfExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#groupingFunction}.
	 * @param ctx the parse tree
	 */
	void enterGroupingFunction(@NotNull SOQLParser.GroupingFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#groupingFunction}.
	 * @param ctx the parse tree
	 */
	void exitGroupingFunction(@NotNull SOQLParser.GroupingFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#limit}.
	 * @param ctx the parse tree
	 */
	void enterLimit(@NotNull SOQLParser.LimitContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#limit}.
	 * @param ctx the parse tree
	 */
	void exitLimit(@NotNull SOQLParser.LimitContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#aliasField}.
	 * @param ctx the parse tree
	 */
	void enterAliasField(@NotNull SOQLParser.AliasFieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#aliasField}.
	 * @param ctx the parse tree
	 */
	void exitAliasField(@NotNull SOQLParser.AliasFieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#withDataCategoryExpr}.
	 * @param ctx the parse tree
	 */
	void enterWithDataCategoryExpr(@NotNull SOQLParser.WithDataCategoryExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#withDataCategoryExpr}.
	 * @param ctx the parse tree
	 */
	void exitWithDataCategoryExpr(@NotNull SOQLParser.WithDataCategoryExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#disjunctionExpr}.
	 * @param ctx the parse tree
	 */
	void enterDisjunctionExpr(@NotNull SOQLParser.DisjunctionExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#disjunctionExpr}.
	 * @param ctx the parse tree
	 */
	void exitDisjunctionExpr(@NotNull SOQLParser.DisjunctionExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#toLabelFunction}.
	 * @param ctx the parse tree
	 */
	void enterToLabelFunction(@NotNull SOQLParser.ToLabelFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#toLabelFunction}.
	 * @param ctx the parse tree
	 */
	void exitToLabelFunction(@NotNull SOQLParser.ToLabelFunctionContext ctx);
	/**
	 * Enter a parse tree of type {@link SOQLParser.SimpleAtomicExprContext}.
	 * @param ctx the parse tree
	 */
	void enterSimpleAtomicExpr(@NotNull SOQLParser.SimpleAtomicExprContext ctx);
	/**
	 * Exit a parse tree of type {@link SOQLParser.SimpleAtomicExprContext}.
	 * @param ctx the parse tree
	 */
	void exitSimpleAtomicExpr(@NotNull SOQLParser.SimpleAtomicExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#orderByExpr}.
	 * @param ctx the parse tree
	 */
	void enterOrderByExpr(@NotNull SOQLParser.OrderByExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#orderByExpr}.
	 * @param ctx the parse tree
	 */
	void exitOrderByExpr(@NotNull SOQLParser.OrderByExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#simpleConjunctionExpr}.
	 * @param ctx the parse tree
	 */
	void enterSimpleConjunctionExpr(@NotNull SOQLParser.SimpleConjunctionExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#simpleConjunctionExpr}.
	 * @param ctx the parse tree
	 */
	void exitSimpleConjunctionExpr(@NotNull SOQLParser.SimpleConjunctionExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#simpleField}.
	 * @param ctx the parse tree
	 */
	void enterSimpleField(@NotNull SOQLParser.SimpleFieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#simpleField}.
	 * @param ctx the parse tree
	 */
	void exitSimpleField(@NotNull SOQLParser.SimpleFieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#setoperator}.
	 * @param ctx the parse tree
	 */
	void enterSetoperator(@NotNull SOQLParser.SetoperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#setoperator}.
	 * @param ctx the parse tree
	 */
	void exitSetoperator(@NotNull SOQLParser.SetoperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#groupbyExprs}.
	 * @param ctx the parse tree
	 */
	void enterGroupbyExprs(@NotNull SOQLParser.GroupbyExprsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#groupbyExprs}.
	 * @param ctx the parse tree
	 */
	void exitGroupbyExprs(@NotNull SOQLParser.GroupbyExprsContext ctx);
	/**
	 * Enter a parse tree of type {@link SOQLParser.AggregationFunctionContext}.
	 * @param ctx the parse tree
	 */
	void enterAggregationFunction(@NotNull SOQLParser.AggregationFunctionContext ctx);
	/**
	 * Exit a parse tree of type {@link SOQLParser.AggregationFunctionContext}.
	 * @param ctx the parse tree
	 */
	void exitAggregationFunction(@NotNull SOQLParser.AggregationFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#simpleQuery}.
	 * @param ctx the parse tree
	 */
	void enterSimpleQuery(@NotNull SOQLParser.SimpleQueryContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#simpleQuery}.
	 * @param ctx the parse tree
	 */
	void exitSimpleQuery(@NotNull SOQLParser.SimpleQueryContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#objectList}.
	 * @param ctx the parse tree
	 */
	void enterObjectList(@NotNull SOQLParser.ObjectListContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#objectList}.
	 * @param ctx the parse tree
	 */
	void exitObjectList(@NotNull SOQLParser.ObjectListContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#object}.
	 * @param ctx the parse tree
	 */
	void enterObject(@NotNull SOQLParser.ObjectContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#object}.
	 * @param ctx the parse tree
	 */
	void exitObject(@NotNull SOQLParser.ObjectContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#simpleSetvaluelistEOF}.
	 * @param ctx the parse tree
	 */
	void enterSimpleSetvaluelistEOF(@NotNull SOQLParser.SimpleSetvaluelistEOFContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#simpleSetvaluelistEOF}.
	 * @param ctx the parse tree
	 */
	void exitSimpleSetvaluelistEOF(@NotNull SOQLParser.SimpleSetvaluelistEOFContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#simpleOrderByExprs}.
	 * @param ctx the parse tree
	 */
	void enterSimpleOrderByExprs(@NotNull SOQLParser.SimpleOrderByExprsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#simpleOrderByExprs}.
	 * @param ctx the parse tree
	 */
	void exitSimpleOrderByExprs(@NotNull SOQLParser.SimpleOrderByExprsContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#currency}.
	 * @param ctx the parse tree
	 */
	void enterCurrency(@NotNull SOQLParser.CurrencyContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#currency}.
	 * @param ctx the parse tree
	 */
	void exitCurrency(@NotNull SOQLParser.CurrencyContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#conjunctionExpr}.
	 * @param ctx the parse tree
	 */
	void enterConjunctionExpr(@NotNull SOQLParser.ConjunctionExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#conjunctionExpr}.
	 * @param ctx the parse tree
	 */
	void exitConjunctionExpr(@NotNull SOQLParser.ConjunctionExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#simpleSetexpr}.
	 * @param ctx the parse tree
	 */
	void enterSimpleSetexpr(@NotNull SOQLParser.SimpleSetexprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#simpleSetexpr}.
	 * @param ctx the parse tree
	 */
	void exitSimpleSetexpr(@NotNull SOQLParser.SimpleSetexprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#fieldexpr}.
	 * @param ctx the parse tree
	 */
	void enterFieldexpr(@NotNull SOQLParser.FieldexprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#fieldexpr}.
	 * @param ctx the parse tree
	 */
	void exitFieldexpr(@NotNull SOQLParser.FieldexprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#simpleDisjunctionExpr}.
	 * @param ctx the parse tree
	 */
	void enterSimpleDisjunctionExpr(@NotNull SOQLParser.SimpleDisjunctionExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#simpleDisjunctionExpr}.
	 * @param ctx the parse tree
	 */
	void exitSimpleDisjunctionExpr(@NotNull SOQLParser.SimpleDisjunctionExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#simpleOrderByExpr}.
	 * @param ctx the parse tree
	 */
	void enterSimpleOrderByExpr(@NotNull SOQLParser.SimpleOrderByExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#simpleOrderByExpr}.
	 * @param ctx the parse tree
	 */
	void exitSimpleOrderByExpr(@NotNull SOQLParser.SimpleOrderByExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#offset}.
	 * @param ctx the parse tree
	 */
	void enterOffset(@NotNull SOQLParser.OffsetContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#offset}.
	 * @param ctx the parse tree
	 */
	void exitOffset(@NotNull SOQLParser.OffsetContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#notExpr}.
	 * @param ctx the parse tree
	 */
	void enterNotExpr(@NotNull SOQLParser.NotExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#notExpr}.
	 * @param ctx the parse tree
	 */
	void exitNotExpr(@NotNull SOQLParser.NotExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#atomicConditionExpr}.
	 * @param ctx the parse tree
	 */
	void enterAtomicConditionExpr(@NotNull SOQLParser.AtomicConditionExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#atomicConditionExpr}.
	 * @param ctx the parse tree
	 */
	void exitAtomicConditionExpr(@NotNull SOQLParser.AtomicConditionExprContext ctx);
	/**
	 * Enter a parse tree of type {@link SOQLParser.SetexprContext}.
	 * @param ctx the parse tree
	 */
	void enterSetexpr(@NotNull SOQLParser.SetexprContext ctx);
	/**
	 * Exit a parse tree of type {@link SOQLParser.SetexprContext}.
	 * @param ctx the parse tree
	 */
	void exitSetexpr(@NotNull SOQLParser.SetexprContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#fieldList}.
	 * @param ctx the parse tree
	 */
	void enterFieldList(@NotNull SOQLParser.FieldListContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#fieldList}.
	 * @param ctx the parse tree
	 */
	void exitFieldList(@NotNull SOQLParser.FieldListContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#alias}.
	 * @param ctx the parse tree
	 */
	void enterAlias(@NotNull SOQLParser.AliasContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#alias}.
	 * @param ctx the parse tree
	 */
	void exitAlias(@NotNull SOQLParser.AliasContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#dateFunction}.
	 * @param ctx the parse tree
	 */
	void enterDateFunction(@NotNull SOQLParser.DateFunctionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#dateFunction}.
	 * @param ctx the parse tree
	 */
	void exitDateFunction(@NotNull SOQLParser.DateFunctionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#orderByExprs}.
	 * @param ctx the parse tree
	 */
	void enterOrderByExprs(@NotNull SOQLParser.OrderByExprsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#orderByExprs}.
	 * @param ctx the parse tree
	 */
	void exitOrderByExprs(@NotNull SOQLParser.OrderByExprsContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#withExprs}.
	 * @param ctx the parse tree
	 */
	void enterWithExprs(@NotNull SOQLParser.WithExprsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#withExprs}.
	 * @param ctx the parse tree
	 */
	void exitWithExprs(@NotNull SOQLParser.WithExprsContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#simpleFieldList}.
	 * @param ctx the parse tree
	 */
	void enterSimpleFieldList(@NotNull SOQLParser.SimpleFieldListContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#simpleFieldList}.
	 * @param ctx the parse tree
	 */
	void exitSimpleFieldList(@NotNull SOQLParser.SimpleFieldListContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#operator}.
	 * @param ctx the parse tree
	 */
	void enterOperator(@NotNull SOQLParser.OperatorContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#operator}.
	 * @param ctx the parse tree
	 */
	void exitOperator(@NotNull SOQLParser.OperatorContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#subquery}.
	 * @param ctx the parse tree
	 */
	void enterSubquery(@NotNull SOQLParser.SubqueryContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#subquery}.
	 * @param ctx the parse tree
	 */
	void exitSubquery(@NotNull SOQLParser.SubqueryContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#field}.
	 * @param ctx the parse tree
	 */
	void enterField(@NotNull SOQLParser.FieldContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#field}.
	 * @param ctx the parse tree
	 */
	void exitField(@NotNull SOQLParser.FieldContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#advancedQuery}.
	 * @param ctx the parse tree
	 */
	void enterAdvancedQuery(@NotNull SOQLParser.AdvancedQueryContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#advancedQuery}.
	 * @param ctx the parse tree
	 */
	void exitAdvancedQuery(@NotNull SOQLParser.AdvancedQueryContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#sortorder}.
	 * @param ctx the parse tree
	 */
	void enterSortorder(@NotNull SOQLParser.SortorderContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#sortorder}.
	 * @param ctx the parse tree
	 */
	void exitSortorder(@NotNull SOQLParser.SortorderContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#simpleObject}.
	 * @param ctx the parse tree
	 */
	void enterSimpleObject(@NotNull SOQLParser.SimpleObjectContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#simpleObject}.
	 * @param ctx the parse tree
	 */
	void exitSimpleObject(@NotNull SOQLParser.SimpleObjectContext ctx);
	/**
	 * Enter a parse tree produced by {@link SOQLParser#setvaluelist}.
	 * @param ctx the parse tree
	 */
	void enterSetvaluelist(@NotNull SOQLParser.SetvaluelistContext ctx);
	/**
	 * Exit a parse tree produced by {@link SOQLParser#setvaluelist}.
	 * @param ctx the parse tree
	 */
	void exitSetvaluelist(@NotNull SOQLParser.SetvaluelistContext ctx);
}
