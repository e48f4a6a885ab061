/*
 * SOQL, the query language of the Salesforce API, for SOQLQuery and the query dialog.
 *
 * Parser rules: exactly the rules SOQLListener names, no alternative labels, no literals (so the token
 * numbers follow the order of the lexer rules below). SOQLQuery reads these shapes:
 *  - advancedQuery: keyword tokens and clause subtrees as direct children, EOF last. formatQuery puts a
 *    space after the top-level tokens numbered 3, 5, 17 and 21 (ORDER, GROUP, FOR, UPDATE: the ones
 *    followed by another token); the comma (33) is glued to what stands before it.
 *  - no rule matches the empty input (a context without children breaks the tree printer).
 *  - a dotted field path is one token (simpleField has a terminal as child 0); limit holds the number.
 *  - aliasField is expression + alias (2 children) or the expression alone; convertCurrency( and
 *    toLabel( are one token with the parenthesis, so child 1 is the wrapped field.
 *  - fieldexpr has 3 children (field, operator, value); simpleSetexpr 5 (field, setoperator, '(',
 *    list, ')'); operator is one of = != > >= < <= LIKE.
 */
grammar SOQL;

options { caseInsensitive = true; }

// ---------------------------------------------------------------- simple queries (the dialog's form)

simpleQuery
    : SELECT simpleFieldList FROM simpleObject (WHERE simpleConditionExpr)? (ORDER BY simpleOrderByExprs)?
      (LIMIT limit)? EOF
    ;

simpleFieldList : simpleField (COMMA simpleField)* ;

simpleField : IDENTIFIER ;

// the standard objects Order and Group share their names with keywords
simpleObject : IDENTIFIER | ORDER | GROUP ;

simpleConditionExpr : simpleDisjunctionExpr | simpleConjunctionExpr ;

simpleDisjunctionExpr : simpleAtomicExpr (OR simpleAtomicExpr)+ ;

simpleConjunctionExpr : simpleAtomicExpr (AND simpleAtomicExpr)* ;

simpleAtomicExpr
    : LPAREN (fieldexpr | simpleSetexpr) RPAREN
    | fieldexpr
    | simpleSetexpr
    ;

simpleSetexpr : simpleField setoperator LPAREN simpleSetvaluelist RPAREN ;

simpleSetvaluelist : value (COMMA value)* ;

simpleSetvaluelistEOF : simpleSetvaluelist EOF ;

simpleOrderByExprs : simpleOrderByExpr (COMMA simpleOrderByExpr)* ;

simpleOrderByExpr : simpleField sortorder? ;

valueEOF : value EOF ;

// ---------------------------------------------------------------- full queries

advancedQuery
    : SELECT fieldList FROM objectList (WHERE conditionExprs)? (WITH withExprs)? (GROUP BY groupbyExprs)?
      (HAVING conditionExprs)? (ORDER BY orderByExprs)? (LIMIT limit)? (OFFSET offset)?
      (FOR (VIEW | REFERENCE | UPDATE))? (UPDATE (TRACKING | VIEWSTAT))? EOF
    ;

subquery
    : LPAREN SELECT fieldList FROM objectList (WHERE conditionExprs)? (WITH withExprs)?
      (ORDER BY orderByExprs)? (LIMIT limit)? (OFFSET offset)? RPAREN
    ;

fieldList : field (COMMA field)* ;

field : aliasField | subquery | typeOfExpr ;

aliasField
    : (simpleField | aggregationFunction | dateFunction | currency | toLabelFunction | groupingFunction) alias?
    ;

alias : IDENTIFIER ;

aggregationFunction
    : COUNT_FUNCTION RPAREN
    | (COUNT_FUNCTION | COUNT_DISTINCT_FUNCTION | AGGREGATE_FUNCTION) (simpleField | currency) RPAREN
    ;

dateFunction : DATE_FUNCTION (simpleField | dateFunction) RPAREN ;

dateFunctionlist : dateFunction (COMMA (dateFunction | simpleField))* ;

currency : CONVERT_CURRENCY simpleField RPAREN ;

toLabelFunction : TO_LABEL simpleField RPAREN ;

groupingFunction : GROUPING_FUNCTION groupbyExprlist RPAREN ;

typeOfExpr
    : TYPEOF simpleField (WHEN IDENTIFIER THEN simpleFieldList)+ (ELSE simpleFieldList)? END
    ;

objectList : object (COMMA object)* ;

object : (IDENTIFIER | ORDER | GROUP) alias? ;

conditionExprs : disjunctionExpr ;

disjunctionExpr : conjunctionExpr (OR conjunctionExpr)* ;

conjunctionExpr : notExpr (AND notExpr)* ;

notExpr : NOT? atomicConditionExpr ;

atomicConditionExpr
    : LPAREN conditionExprs RPAREN
    | fieldexpr
    | setexpr
    ;

fieldexpr : (simpleField | dateFunction | aggregationFunction | currency) operator value ;

operator : EQ | NEQ | GT | GE | LT | LE | LIKE ;

setexpr : (simpleField | dateFunction) setoperator (LPAREN setvaluelist RPAREN | subquery) ;

setoperator : IN | NOT IN | INCLUDES | EXCLUDES ;

setvaluelist : value (COMMA value)* ;

value : STRING | INTEGER | DECIMAL | NULL | TRUE | FALSE | DATE | DATETIME | dateformula ;

dateformula : DATE_LITERAL | DATE_N_LITERAL COLON INTEGER ;

withExprs : withDataCategoryExpr | SECURITY_ENFORCED ;

withDataCategoryExpr
    : DATA CATEGORY IDENTIFIER (AT | ABOVE | BELOW | ABOVE_OR_BELOW) (IDENTIFIER | LPAREN IDENTIFIER (COMMA IDENTIFIER)* RPAREN)
      (AND IDENTIFIER (AT | ABOVE | BELOW | ABOVE_OR_BELOW) (IDENTIFIER | LPAREN IDENTIFIER (COMMA IDENTIFIER)* RPAREN))*
    ;

groupbyExprs : groupbyExprlist | dateFunctionlist | groupingFunction ;

groupbyExprlist : simpleField (COMMA (simpleField | dateFunction))* ;

orderByExprs : orderByExpr (COMMA orderByExpr)* ;

orderByExpr : (simpleField | aggregationFunction | dateFunction) sortorder? (NULLS (FIRST | LAST))? ;

sortorder : ASC | DESC ;

limit : INTEGER ;

offset : INTEGER ;

// ---------------------------------------------------------------- tokens; their order fixes their numbers

SELECT : 'SELECT' ;              // 1
FROM : 'FROM' ;                  // 2
ORDER : 'ORDER' ;                // 3
BY : 'BY' ;                      // 4
GROUP : 'GROUP' ;                // 5
WHERE : 'WHERE' ;                // 6
AND : 'AND' ;                    // 7
OR : 'OR' ;                      // 8
NOT : 'NOT' ;                    // 9
LIMIT : 'LIMIT' ;                // 10
OFFSET : 'OFFSET' ;              // 11
ASC : 'ASC' ;                    // 12
DESC : 'DESC' ;                  // 13
NULLS : 'NULLS' ;                // 14
FIRST : 'FIRST' ;                // 15
LAST : 'LAST' ;                  // 16
FOR : 'FOR' ;                    // 17
VIEW : 'VIEW' ;                  // 18
REFERENCE : 'REFERENCE' ;        // 19
HAVING : 'HAVING' ;              // 20
UPDATE : 'UPDATE' ;              // 21
TRACKING : 'TRACKING' ;          // 22
VIEWSTAT : 'VIEWSTAT' ;          // 23
WITH : 'WITH' ;                  // 24
DATA : 'DATA' ;                  // 25
CATEGORY : 'CATEGORY' ;          // 26
SECURITY_ENFORCED : 'SECURITY_ENFORCED' ; // 27
IN : 'IN' ;                      // 28
INCLUDES : 'INCLUDES' ;          // 29
EXCLUDES : 'EXCLUDES' ;          // 30
LPAREN : '(' ;                   // 31
RPAREN : ')' ;                   // 32
COMMA : ',' ;                    // 33
TYPEOF : 'TYPEOF' ;
WHEN : 'WHEN' ;
THEN : 'THEN' ;
ELSE : 'ELSE' ;
END : 'END' ;
LIKE : 'LIKE' ;
NULL : 'NULL' ;
TRUE : 'TRUE' ;
FALSE : 'FALSE' ;
AT : 'AT' ;
ABOVE : 'ABOVE' ;
BELOW : 'BELOW' ;
ABOVE_OR_BELOW : 'ABOVE_OR_BELOW' ;
EQ : '=' ;
NEQ : '!=' ;
GE : '>=' ;
LE : '<=' ;
GT : '>' ;
LT : '<' ;
COLON : ':' ;

COUNT_FUNCTION : 'COUNT' SPACE? '(' ;
COUNT_DISTINCT_FUNCTION : 'COUNT_DISTINCT' SPACE? '(' ;
AGGREGATE_FUNCTION : ('AVG' | 'MIN' | 'MAX' | 'SUM') SPACE? '(' ;
CONVERT_CURRENCY : 'convertCurrency' SPACE? '(' ;
TO_LABEL : 'toLabel' SPACE? '(' ;
GROUPING_FUNCTION : ('ROLLUP' | 'CUBE' | 'GROUPING') SPACE? '(' ;
DATE_FUNCTION
    : ('CALENDAR_MONTH' | 'CALENDAR_QUARTER' | 'CALENDAR_YEAR' | 'DAY_IN_MONTH' | 'DAY_IN_WEEK' | 'DAY_IN_YEAR'
      | 'DAY_ONLY' | 'FISCAL_MONTH' | 'FISCAL_QUARTER' | 'FISCAL_YEAR' | 'HOUR_IN_DAY' | 'WEEK_IN_MONTH'
      | 'WEEK_IN_YEAR' | 'convertTimezone') SPACE? '('
    ;

DATE_N_LITERAL
    : ('LAST' | 'NEXT') '_N_' ('DAYS' | 'WEEKS' | 'MONTHS' | 'QUARTERS' | 'YEARS' | 'FISCAL_QUARTERS' | 'FISCAL_YEARS')
    | 'N_' ('DAYS' | 'WEEKS' | 'MONTHS' | 'QUARTERS' | 'YEARS' | 'FISCAL_QUARTERS' | 'FISCAL_YEARS') '_AGO'
    ;

DATE_LITERAL
    : 'YESTERDAY' | 'TODAY' | 'TOMORROW' | 'LAST_90_DAYS' | 'NEXT_90_DAYS'
    | ('LAST' | 'THIS' | 'NEXT') '_' ('WEEK' | 'MONTH' | 'QUARTER' | 'YEAR' | 'FISCAL_QUARTER' | 'FISCAL_YEAR')
    ;

DATETIME : DIGIT4 '-' DIGIT2 '-' DIGIT2 'T' DIGIT2 ':' DIGIT2 ':' DIGIT2 ('.' [0-9]+)? ('Z' | [+-] DIGIT2 ':' DIGIT2) ;
DATE : DIGIT4 '-' DIGIT2 '-' DIGIT2 ;
DECIMAL : '-'? [0-9]+ '.' [0-9]+ ;
INTEGER : '-'? [0-9]+ ;
STRING : '\'' ('\\' . | ~['\\\r\n])* '\'' ;
IDENTIFIER : NAME ('.' NAME)* ;

WS : SPACE -> skip ;

fragment SPACE : [ \t\r\n]+ ;
fragment NAME : [a-z_] [a-z0-9_]* ;
fragment DIGIT2 : [0-9] [0-9] ;
fragment DIGIT4 : DIGIT2 DIGIT2 ;
