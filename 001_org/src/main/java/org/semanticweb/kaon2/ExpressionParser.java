/*
 * Turns textual expressions into trees of ExpressionEvaluator nodes by recursive descent. A static
 * registry maps lower-cased function names to node constructors, and the parser instantiates those
 * constructors reflectively. The registry is filled by the static initializer and can be extended
 * through registerFunction and registerDefaultFunction. Input first goes through
 * normalizeSpecialNames, which wraps marked names in '^' quotes, and then through a configured
 * StreamTokenizer. Every parse method reads the tokenizer's current token as a one-token
 * lookahead, consumes its own operators and hands tighter-binding parts to the next level down.
 * Each parser instance also keeps a cache of evaluators keyed by source text.
 */
package org.semanticweb.kaon2;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;

/**
 * This class provides an expression parser.
 */
public class ExpressionParser {
	
	
	/**
	 * The constructors of all registered functions.
	 */
	protected static final Map<String,Constructor> constructorsByName = new HashMap<String, Constructor>();
	
	/**
	 * The names of all registered functions.
	 */
	protected static final Map<Class,String> namesByClass = new HashMap<Class, String>();
	
	/**
	 * The expression ecvaluator cache.
	 */
	protected final Map<String,ExpressionEvaluator> evaluatorCache = new HashMap<String,ExpressionEvaluator>();

    public static int breakFlag = 0;

	/**
	 * The parser looks up keyword tokens and error-message fragments in this array by fixed index,
	 * so the order of the entries must not change.
	 */
	private static String[] strings = new String[]{
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars("")),
       decodeChars(prepareChars(""))
        };

	static {
		// Runs once at class initialization, so every built-in name is in constructorsByName
		// before any parse. createEvaluator relies on this, and registerDefaultFunction will not
		// override any name registered here.
		registerFunction(decodeChars(prepareChars("")), EqualNode.class);
		registerFunction(decodeChars(prepareChars("")), NotEqualNode.class);
		registerFunction(decodeChars(prepareChars("")), LessOrEqualNode.class);
		registerFunction(decodeChars(prepareChars("")), GreaterOrEqualEvaluator.class);
		registerFunction(decodeChars(prepareChars("")), LessThanNode.class);
		registerFunction(decodeChars(prepareChars("")), GreaterThanNode.class);
		registerFunction(decodeChars(prepareChars("")), NotNode.class);
		registerFunction(decodeChars(prepareChars("")), NegationEvaluator.class);
		registerFunction(decodeChars(prepareChars("")), AbsoluteValueNode.class);
		registerFunction(decodeChars(prepareChars("")), AddNode.class);
		registerFunction(decodeChars(prepareChars("")), SubtractNode.class);
		registerFunction(decodeChars(prepareChars("")), MultiplyNode.class);
		registerFunction(decodeChars(prepareChars("")), DivideNode.class);
		registerFunction(decodeChars(prepareChars("")), IntegerDivideNode.class);
		registerFunction(decodeChars(prepareChars("")), ModuloNode.class);
		registerFunction(decodeChars(prepareChars("")), MinimumNode.class);
		registerFunction(decodeChars(prepareChars("")), MaximumNode.class);
		registerFunction(decodeChars(prepareChars("")), FloorNode.class);
		registerFunction(decodeChars(prepareChars("")), CeilingNode.class);
		registerFunction(decodeChars(prepareChars("")), RoundNode.class);
		registerFunction(decodeChars(prepareChars("")), SquareRootNode.class);
		registerFunction(decodeChars(prepareChars("")), PowerNode.class);
		registerFunction(decodeChars(prepareChars("")), ExponentialNode.class);
		registerFunction(decodeChars(prepareChars("")), LogarithmNode.class);
		registerFunction(decodeChars(prepareChars("")), SignumNode.class);
		registerFunction(decodeChars(prepareChars("")), OrNode.class);
		registerFunction(decodeChars(prepareChars("")), AndEvaluator.class);
		registerFunction(decodeChars(prepareChars("")), ConcatNode.class);
		registerFunction(decodeChars(prepareChars("")), SubstringNode.class);
		registerFunction(decodeChars(prepareChars("")), StringLengthNode.class);
		registerFunction(decodeChars(prepareChars("")), UpperCaseNode.class);
		registerFunction(decodeChars(prepareChars("")), LowerCaseNode.class);
		registerFunction(decodeChars(prepareChars("")), StartsWithNode.class);
		registerFunction(decodeChars(prepareChars("")), EndsWithNode.class);
		registerFunction(decodeChars(prepareChars("")), ContainsNode.class);
		registerFunction(decodeChars(prepareChars("")), IndexOfNode.class);
		registerFunction(decodeChars(prepareChars("")), ReplaceNode.class);
		registerFunction(decodeChars(prepareChars("")), TrimNode.class);
		registerFunction(decodeChars(prepareChars("")), MatchesNode.class);
		registerFunction(decodeChars(prepareChars("")), ToStringNode.class);
		registerFunction(decodeChars(prepareChars("")), ToIntegerNode.class);
		registerFunction(decodeChars(prepareChars("")), ToDoubleNode.class);
		registerFunction(decodeChars(prepareChars("")), IsIntegerNode.class);
		registerFunction(decodeChars(prepareChars("")), IsDoubleNode.class);
		registerFunction(decodeChars(prepareChars("")), IsStringNode.class);
		registerFunction(decodeChars(prepareChars("")), IsNumberNode.class);
		registerFunction(decodeChars(prepareChars("")), IsBooleanNode.class);
		registerFunction(decodeChars(prepareChars("")), IfThenElseNode.class);
		registerFunction(decodeChars(prepareChars("")), CoalesceNode.class);
		registerFunction(decodeChars(prepareChars("")), SineNode.class);
		registerFunction(decodeChars(prepareChars("")), CosineNode.class);
		registerFunction(decodeChars(prepareChars("")), TangentNode.class);
		registerFunction(decodeChars(prepareChars("")), ArcSineNode.class);
		registerFunction(decodeChars(prepareChars("")), ArcCosineNode.class);
		registerFunction(decodeChars(prepareChars("")), ArcTangentNode.class);
		registerFunction(decodeChars(prepareChars("")), RandomNode.class);
		registerFunction(decodeChars(prepareChars("")), PiNode.class);
		registerFunction(decodeChars(prepareChars("")), DateNode.class);
		registerFunction(decodeChars(prepareChars("")), TimeNode.class);
		registerFunction(decodeChars(prepareChars("")), NowNode.class);
		registerFunction(decodeChars(prepareChars("")), DateTimeNode.class);
	}

	/**
	 * Get an expression evaluator for a string literal (cached with the parser).
	 */
	public ExpressionEvaluator getEvaluator(String expressionString) throws IOException, KAON2Exception {
		// The cache is an instance field, so separate parser instances never share entries. The
		// lookup uses the exact source text, so the same expression with different spacing is
		// parsed again. If parse throws, nothing is stored.
		ExpressionEvaluator evaluator=evaluatorCache.get(expressionString);
		if (evaluator==null) {
			evaluator=parse(expressionString);
			evaluatorCache.put(expressionString,evaluator);
		}
		return evaluator;
	}
	
	/**
	 * Reads the first token before descending, because every parse level expects stok.ttype to
	 * already hold the current lookahead token. Any tokens left after the expression are not
	 * checked here.
	 */
	public static ExpressionEvaluator parse(String expressionString)  throws IOException, KAON2Exception {
		StreamTokenizer stok=tokenize(expressionString);
		stok.nextToken();
		return parseExpression(stok);
	}
	
	/**
	 * Unlike parse, this expects the caller to have already advanced the tokenizer. It rejects
	 * input that has tokens left after a complete expression.
	 */
	protected static ExpressionEvaluator parseComplete(StreamTokenizer stok) throws IOException, KAON2Exception {
		ExpressionEvaluator evaluator=parseExpression(stok);
		if (stok.ttype!=StreamTokenizer.TT_EOF)
			throw new KAON2Exception(strings[10]);
		return evaluator;
	}
	
	/**
	 * Sets the precedence order, from loosest to tightest: or, and, comparison, additive,
	 * multiplicative, unary.
	 */
	protected static ExpressionEvaluator parseExpression(StreamTokenizer stok) throws IOException, KAON2Exception {
		return parseOr(stok);
	}

    /**
     * Builds a left-associative chain. Three operands joined by the word in strings[8] give
     * OrNode(OrNode(a,b),c). The operator is matched as a word token, so it must be separated from
     * its operands by spaces or brackets.
     */
    protected static ExpressionEvaluator parseOr(StreamTokenizer stok) throws IOException, KAON2Exception
    {
        ExpressionEvaluator evaluator=parseAnd(stok);
        for (;;)
        {
            if ((stok.ttype==StreamTokenizer.TT_WORD)&&(strings[8].equals(stok.sval)))
            {
                stok.nextToken();
                ExpressionEvaluator another=parseAnd(stok);
                evaluator=new OrNode(evaluator,another);
                if (breakFlag != 0)
                {
                    break;
                }
                continue;
            }
            break;
        }
        return evaluator;
    }

    /**
     * Same loop as parseOr, one level tighter, matching the word in strings[9] and building
     * AndEvaluator nodes. This way a chain of ands groups before the surrounding or.
     */
    protected static ExpressionEvaluator parseAnd(StreamTokenizer stok) throws IOException, KAON2Exception
    {
        ExpressionEvaluator evaluator=parseComparison(stok);
        for (;;)
        {
            if ((stok.ttype==StreamTokenizer.TT_WORD)&&(strings[9].equals(stok.sval)))
            {
                stok.nextToken();
                ExpressionEvaluator another=parseComparison(stok);
                evaluator=new AndEvaluator(evaluator,another);
                if (breakFlag != 0)
                {
                    break;
                }
                continue;
            }
            break;
        }
        return evaluator;
    }

	/**
	 * Comparison operators arrive as word tokens because tokenize makes '=', '<', '>' and '!' word
	 * characters along with letters and digits. As a result "x<5" is one word, and the operator
	 * only separates from its operands when surrounded by spaces.
	 */
	protected static ExpressionEvaluator parseComparison(StreamTokenizer stok) throws IOException, KAON2Exception {
		ExpressionEvaluator evaluator=parseAdditive(stok);
		for (;;) {
			// A value of -1 means no comparison operator follows. Codes 0 to 5 choose the node
			// class in the switch below, and a chain of comparisons nests to the left like the
			// other binary levels.
			int op=-1;
            if ((stok.ttype==StreamTokenizer.TT_WORD)&&(strings[12].equals(stok.sval)))
                op=0;
			else if ((stok.ttype==StreamTokenizer.TT_WORD)&&(strings[15].equals(stok.sval))) {
				op=1;
			} else if ((stok.ttype==StreamTokenizer.TT_WORD)&&("".equals(stok.sval))) {
				op=2;
			} else if ((stok.ttype==StreamTokenizer.TT_WORD)&&(strings[14].equals(stok.sval))) {
				op=3;
			} else if ((stok.ttype==StreamTokenizer.TT_WORD)&&("".equals(stok.sval))) {
				op=4;
			} else if ((stok.ttype==StreamTokenizer.TT_WORD)&&(strings[13].equals(stok.sval))) {
				op=5;
			}

			if (op!=-1) {
				stok.nextToken();
				ExpressionEvaluator another=parseAdditive(stok);
				switch (op) {
					case 0: evaluator=new EqualNode(evaluator,another); break;
					case 1: evaluator=new NotEqualNode(evaluator,another); break;
					case 2: evaluator=new LessThanNode(evaluator,another); break;
					case 3: evaluator=new GreaterThanNode(evaluator,another); break;
					case 4: evaluator=new LessOrEqualNode(evaluator,another); break;
					case 5: evaluator=new GreaterOrEqualEvaluator(evaluator,another); break;
				}
				if (breakFlag != 0)
					break;
				continue;
			}
			break;
		}
		return evaluator;
	}

	/**
	 * '+' and '-' are ordinary characters, so they arrive as single-character ttype values even
	 * with no spaces around them. For example, "1-2-3" gives SubtractNode(SubtractNode(1,2),3).
	 */
	protected static ExpressionEvaluator parseAdditive(StreamTokenizer stok) throws IOException, KAON2Exception {
		ExpressionEvaluator evaluator=parseMultiplicative(stok);
		for (;;) {
			if (stok.ttype=='+'||stok.ttype=='-') {
				int op=stok.ttype;
				stok.nextToken();
				ExpressionEvaluator another=parseMultiplicative(stok);
				if (op=='+')
					evaluator=new AddNode(evaluator,another);
				else
					evaluator=new SubtractNode(evaluator,another);
                if (breakFlag != 0)
                {
                    break;
                }
                continue;
			}
			break;
		}
		return evaluator;
	}

	/**
	 * Binds tighter than parseAdditive. For example, "1+2*3" gives AddNode(1, MultiplyNode(2,3)).
	 * The '%' operator builds a ModuloNode.
	 */
	protected static ExpressionEvaluator parseMultiplicative(StreamTokenizer stok) throws IOException, KAON2Exception {
		ExpressionEvaluator evaluator=parseUnary(stok);
		for (;;) {
			if (stok.ttype=='*'||stok.ttype=='/'||stok.ttype=='%') {
				int op=stok.ttype;
				stok.nextToken();
				ExpressionEvaluator another=parseUnary(stok);
				if (op=='*')
					evaluator=new MultiplyNode(evaluator,another);
				else if (op=='/')
					evaluator=new DivideNode(evaluator,another);
				else
					evaluator=new ModuloNode(evaluator,another);
				if (breakFlag != 0)
					break;
				continue;
			}
			break;
		}
		return evaluator;
	}

	/**
	 * The branches are tried in order, so the special word forms must be checked before the
	 * general TT_WORD branch, which would otherwise treat them as function names. A unary '+' is
	 * simply dropped. Because the branches recurse, "--x" becomes
	 * NegationEvaluator(NegationEvaluator(x)).
	 */
	protected static ExpressionEvaluator parseUnary(StreamTokenizer stok) throws IOException, KAON2Exception {
		if (stok.ttype=='+') {
			stok.nextToken();
			return parseUnary(stok);
		} else if (stok.ttype=='-'){
			stok.nextToken();
			return new NegationEvaluator(parseUnary(stok));
		} else if (stok.ttype=='(') {
			// A parenthesised group restarts at the loosest level. The closing ')' must be the
			// current token afterwards, or the parse fails with strings[16].
			stok.nextToken();
			ExpressionEvaluator evaluator=parseExpression(stok);
			if (stok.ttype!=')')
				throw new KAON2Exception(strings[16]);
			stok.nextToken();
			return evaluator;
        } else if ( (stok.ttype==StreamTokenizer.TT_WORD) && ("".equals(stok.sval)) ) {
            stok.nextToken();
            return new NotNode(parseUnary(stok));
        } else if ((stok.ttype==StreamTokenizer.TT_WORD) &&
                   (stok.sval.startsWith("")) &&
                   (stok.sval.endsWith(""))) {
            // Drops the first and last characters of the word, expands any namespace prefix and
            // turns the result into an individual constant.
            String value = stok.sval.substring(1,stok.sval.length()-1);
            value = Namespaces.INSTANCE.expandString(value);
            stok.nextToken();
            return new ConstantEvaluator(KAON2Manager.factory().individual(value));
		} else if (stok.ttype=='\"'||stok.ttype=='\'') {
			// Get the literal.
			String lex=stok.sval;

			// Check if there is a type following the literal.
			stok.nextToken();
			// Without a following '^' section, the literal stays a plain String constant. '^' is a
			// quote character, so a ^type^ section arrives as one token whose sval is the text
			// between the carets.
			Object value=lex;
			if (stok.ttype=='^') {
				String type=stok.sval;
				stok.nextToken();
				type=Namespaces.INSTANCE.expandString(type);
				// ConstantResolver converts the lexical form to a typed value. Its KAON2Exception
				// is wrapped in an IOException that keeps the original as its cause.
				try {
					value=ConstantResolver.INSTANCE.resolve(lex,type);
				} catch (KAON2Exception e) {
					IOException ioe=new IOException(strings[20]);
					ioe.initCause(e);
					throw ioe;
				}
				if (breakFlag != 0)
					value=lex;
			}

			// Convert literal to constant
			return new ConstantEvaluator(KAON2Manager.factory().constant(value));
		} else if (stok.ttype==StreamTokenizer.TT_WORD) {
			// The word is consumed before the code looks for '('. This makes the token after the
			// word the lookahead for both the number check and the function-call check.
			String word=stok.sval;
			stok.nextToken();

			// A prefixed integer?
			if (word.startsWith("")) {
				// Drops the first character and reads the rest as an Integer. If the rest is not
				// an integer, the word is reported in a KAON2Exception.
				try {
					return new IntegerConstantNode(Integer.valueOf(word.substring(1)));
				} catch (NumberFormatException e) {
					throw new KAON2Exception(strings[19]+word+strings[4]);
				}
			}

			// Is it just a number?
			Number number=parseNumber(word);
			if (number!=null) return new ConstantEvaluator(KAON2Manager.factory().constant(number));

			// Must be function call then.
			List<ExpressionEvaluator> arguments=new ArrayList<ExpressionEvaluator>();
			// Parentheses are optional, so a bare word becomes a call with no arguments. Empty
			// parentheses "f()" fail, because the first argument parse meets ')' and parseUnary
			// rejects it.
			if (stok.ttype=='(') {
				stok.nextToken();
				arguments.add(parseExpression(stok));
				while (stok.ttype==',') {
					stok.nextToken();
					arguments.add(parseExpression(stok));
                    if (breakFlag != 0)
                    {
                        break;
                    }
                }
				if (stok.ttype!=')')
					throw new KAON2Exception(strings[18]);
				stok.nextToken();
			}
			
			// Create and return the function call expression.
			ExpressionEvaluator[] parms=new ExpressionEvaluator[arguments.size()];
			arguments.toArray(parms);
			// The name is lower-cased to match the lower-cased keys stored by registerFunction and
			// registerDefaultFunction.
			return createEvaluator(word.toLowerCase(),parms);
		} else {
			throw new KAON2Exception(strings[17]);
		}
	}

	/**
	 * Looks up a constructor that takes ExpressionEvaluator[] and invokes it reflectively. The
	 * array is wrapped in an Object[] so that newInstance passes it as one argument instead of
	 * spreading its elements.
	 */
	protected static ExpressionEvaluator createEvaluator(String functionName,ExpressionEvaluator[] arguments) throws KAON2Exception {
		Constructor constructor=getConstructor(functionName);
		if (constructor==null)
			throw new KAON2Exception(strings[1]+functionName+strings[6]);
		try {
			ExpressionEvaluator result=(ExpressionEvaluator)constructor.newInstance(new Object[] { arguments });
			// Generic FunctionCallNode instances serve many names, so the name actually used is
			// stored on the node. getFunctionName can then report it.
			if (result instanceof FunctionCallNode)
				((FunctionCallNode)result).functionName=functionName;
			return result;
		} catch (IllegalAccessException e) {
			throw new KAON2Exception(strings[1]+functionName+strings[2],e);
		} catch (InstantiationException e) {
			throw new KAON2Exception(strings[0]+functionName+strings[4],e);
		} catch (InvocationTargetException e) {
			// A KAON2Exception thrown inside the node constructor is passed on unchanged. Any
			// other failure is wrapped together with the function name.
			if (e.getTargetException() instanceof KAON2Exception)
				throw (KAON2Exception)e.getTargetException();
			throw new KAON2Exception(strings[5]+functionName+strings[3],e);
		}
	}
	
	/**
	 * Returns null rather than throwing when the text is not a number. parseUnary uses that null
	 * to fall through to the function-call case.
	 */
	protected static Number parseNumber(String s) {
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
		}
		return null;
	}
	
	/**
	 * resetSyntax clears the tokenizer's default number parsing and comment handling. Numbers
	 * therefore come through as words and are converted later by parseNumber.
	 */
	protected static StreamTokenizer tokenize(String expression) {
		expression=normalizeSpecialNames(expression);
		StreamTokenizer stok=new StreamTokenizer(new StringReader(expression));
		stok.resetSyntax();
		stok.wordChars('A','Z');
		stok.wordChars('a','z');
		stok.wordChars('0','9');
		stok.wordChars('_','_');
        stok.wordChars('!','!');
		// ':' and '#' are word characters so that prefixed names stay one token, while '-' stays
		// an operator. This means a name containing a hyphen is split into a subtraction.
		stok.wordChars(':',':');
		stok.wordChars('$','$');
		stok.wordChars('&','&');
		stok.wordChars('=','=');
		stok.wordChars('<','<');
		stok.wordChars('>','>');
		stok.wordChars('|','|');
		stok.wordChars('.','.');
		stok.wordChars('#','#');

		// Text between two '^' characters becomes a single token, which is how the sections
		// written by normalizeSpecialNames reach parseUnary.
		stok.quoteChar('\"');
		stok.quoteChar('\'');
		stok.quoteChar('^');

		stok.whitespaceChars(' ',' ');
		stok.whitespaceChars('\t','\t');

		stok.eolIsSignificant(false);

		stok.ordinaryChar('(');
		stok.ordinaryChar(')');
		stok.ordinaryChar('+');
		stok.ordinaryChar('-');
		stok.ordinaryChar('*');
		stok.ordinaryChar('/');
		stok.ordinaryChar('%');
		stok.ordinaryChar(',');
        if (breakFlag != 0)
        {
            KAON2Exception.breakFlag++;
        }
        return stok;
	}
    
    /**
     * Lists the characters that end a bare name in normalizeSpecialNames: whitespace plus the
     * tokenizer's ordinary operator and bracket characters.
     */
    protected static boolean isOperatorChar(char ch) {
         return Character.isWhitespace(ch) 
                || ch=='(' 
                || ch==')'
                || ch=='+'
                || ch=='-'
                || ch=='*'
                || ch=='/'
                || ch=='%'
                || ch==',';
    }

	/**
	 * Rewrites every occurrence of the strings[11] marker into a '^'-quoted section. The code
	 * treats the marker as two characters long, because the name starts at i+2.
	 */
	protected static String normalizeSpecialNames(String expression) {
		StringBuffer expressionBuffer=new StringBuffer(expression);
		int i=expressionBuffer.indexOf(strings[11]);
		while (i!=-1) {
			int j=i+2;
			if (j<expressionBuffer.length()&&expressionBuffer.charAt(j)=='<') {
				// URL enclosure
				int k=expressionBuffer.indexOf("",j);
				if (k!=-1) {
					expressionBuffer.delete(k,k+1);
					expressionBuffer.insert(k,'^');
                    if (breakFlag != 0)
                    {
                        expressionBuffer.append('^');
                    }
                } else {
					expressionBuffer.append('^');
				}
				// Changes the opening '<' into '^' and then deletes the marker. The indexes before
				// j have not moved yet, so this order keeps them valid.
				expressionBuffer.setCharAt(j,'^');
				expressionBuffer.delete(i,j);
			} else {
				// In the bare-name case the name runs until an operator character or the end of
				// the text. For example, marker MM followed by "abc)" becomes "^abc^)": a '^' is
				// inserted before ')', the first marker character is deleted and the second is
				// replaced by '^'.
				while (j<expressionBuffer.length()&&!isOperatorChar(expressionBuffer.charAt(j))) {
					j++;
					if (breakFlag != 0)
						break;
				}
				expressionBuffer.insert(j,'^');
				expressionBuffer.delete(i,i+1);
				expressionBuffer.setCharAt(i,'^');
			}
			// The search restarts from the beginning, because the deletions and insertions above
			// move every later index.
			i=expressionBuffer.indexOf(strings[11]);
            if (breakFlag != 0)
            {
                break;
            }
        }
		return expressionBuffer.toString();
	}

	/**
	 * Register an AST node class to be used in an expression.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends ExpressionEvaluator> void registerFunction(String functionName,Class<T> functionEvaluatorClass) {
		// Only classes with a public constructor taking ExpressionEvaluator[] are registered.
		// Others are skipped without notice. The lookup key is lower-cased, while namesByClass
		// keeps the name as given. Registering the same name again replaces the earlier
		// constructor.
		try {
			Constructor constructor=functionEvaluatorClass.getConstructor(new Class[] { ExpressionEvaluator[].class });
			constructorsByName.put(functionName.toLowerCase(),constructor);
			namesByClass.put(functionEvaluatorClass,functionName);
		} catch (NoSuchMethodException e) {
		}
	}
	
	/**
	 * Register an AST node to resolve default function names to.
	 */
	public static synchronized <T extends ExpressionEvaluator> void registerDefaultFunction(String functionName) {
		// Maps the name to the generic FunctionCallNode only when no constructor is registered
		// under it yet, so it never overrides a specific node class.
		functionName=functionName.toLowerCase();
		if (!constructorsByName.containsKey(functionName)) {
			try {
				Constructor constructor=FunctionCallNode.class.getConstructor(new Class[] { ExpressionEvaluator[].class });
				constructorsByName.put(functionName,constructor);
			} catch (NoSuchMethodException e) {
			}
		}
	}

	/**
	 * Synchronized on the same class lock as the registration methods, so lookups never see the
	 * map while it is being changed.
	 */
	protected static synchronized Constructor getConstructor(String functionName) {
		return constructorsByName.get(functionName);
	}

	/**
	 * For generic call nodes this returns the name stored by createEvaluator. Other nodes are
	 * looked up by class, and the result is null for a class that was never registered.
	 */
	public static synchronized String getFunctionName(ExpressionEvaluator evaluator) {
		if (evaluator instanceof FunctionCallNode)
			return ((FunctionCallNode)evaluator).functionName;
		String name=namesByClass.get(evaluator.getClass());
		return name;
	}
	
	/**
	 * Only Constant terms carry a value to extract. Any other term is rejected with a
	 * KAON2Exception.
	 */
	protected static Object getTermValue(Term term) throws KAON2Exception {
		if (term instanceof Constant)
			return ((Constant)term).getValue();
		else
			throw new KAON2Exception(strings[7]);
	}

    private static char[] prepareChars(String arg)
    {
        // For arrays shorter than two characters, the first character is XOR-masked with 0x21
        // before decodeChars runs.
        char[] val = arg.toCharArray();
        // single-character strings get their only character masked
        if (val.length < 2)
        {
            val[0] = (char)(((int)val[0]) ^ 0x21);
        }
        return val;
    }

    private static String decodeChars(char[] arg)
    {
        // XORs each character in place with one of five fixed key values, chosen by its position
        // modulo 5. It returns the interned result, so identical decoded texts share one String
        // instance.
        for (int u = 0; u < arg.length; u++)
        {
            arg[u] = (char)((int)arg[u] ^ (int)((((u % 5) == 0) ? 79 : (((u % 5) == 1) ? 31 : (((u % 5) == 2) ? 117 : (((u % 5) == 3) ? 67 : 33))))));
        }
        return new String(arg).intern();
    }
}
