/*
 * Parses a query from a token stream into a QueryBuilderState: a prologue of base and prefix
 * directives, one of three query forms chosen by keyword, an optional directive stored as the
 * label, a required braced body of atoms, then optional variable, limit and offset clauses.
 * parseOntology sets the ontology and a fresh result, runs parseDocument and clears both, so the
 * parse methods and the ontology lookups only work inside that call. Each parse method reads the
 * next token's kind through peekKind, which caches it in currentKind until consume advances.
 * Choices that one token cannot settle use the match methods, which scan a fixed number of tokens
 * ahead without consuming. When consume meets an unexpected kind, buildError combines the stamped
 * choice points and replayed lookaheads into expected-token sequences for the thrown exception.
 */
package org.semanticweb.kaon2;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.StringWithLanguage;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

/**
 * Parser for queries over a KAON2 ontology, producing a {@link QueryBuilderState}.
 */
public class SyntaxParser implements ParserConstants {
	/**
	 * atomRule turns triple patterns in bodies into literals and listRule does so in the rule list
	 * of parseBodySection; both receive this parser, and parseTerms is handed one of them so a
	 * single triple grammar serves both contexts.
	 */
	protected final LiteralSource atomRule=new AtomLiteralSource(this), listRule=new TemplateLiteralSource(this);
	/**
	 * Set when a base or prefix directive or one of the three query keywords is consumed;
	 * parseOntology clears it first, so isParsed reflects only the latest call.
	 */
	protected boolean parsed;
	/**
	 * Non-null only while parseOntology runs; its finally block nulls this and result, so code
	 * reading them outside that call sees null.
	 */
	protected Ontology ontology;
	protected QueryBuilderState result;
	public TokenManager tokenSource;
	CharStream charStream;
	/**
	 * Last consumed token; its next links hold tokens already fetched from tokenSource, so
	 * lookahead scans and parsing share one linked chain.
	 */
	public Node token;
	public Node nextToken;
	/**
	 * Kind of token.next as cached by peekKind; -1 means not read yet, and consume resets it
	 * because the next token changes.
	 */
	private int currentKind;
	/**
	 * scanPos walks the chain during a lookahead scan, while lastScanPos marks the furthest token
	 * the scan has reached, so revisiting earlier tokens after a backtrack costs no budget.
	 */
	private Node scanPos;
	private Node lastScanPos;
	/**
	 * Number of further new tokens the current scan may examine before it counts as a match.
	 */
	private int lookaheadLimit;
	public boolean lookaheadMode=false;
	private boolean semanticLookahead;
	/**
	 * Tokens consumed so far; choice points and lookahead records are stamped with it so
	 * buildError can tell which belong to the failing position.
	 */
	private int tokenIndex;
	/**
	 * One slot per choice point, holding the tokenIndex at which that point last took its default
	 * branch, or -1.
	 */
	final private int[] errorPositions=new int[55];
	/**
	 * Per choice point bit masks of expected kinds, covering kinds 0 to 31, 32 to 63 and 64 to 79
	 * across the three arrays; read only by buildError.
	 */
	private static int[] expectedA;
	private static int[] expectedB;
	private static int[] expectedC;
	/**
	 * One chain of saved lookahead attempts per match method: slot 0 matchesSection, 1
	 * matchesClause, 2 matchesTerm, 3 matchesBody.
	 */
	final private TreeNode[] lookaheadStates=new TreeNode[4];
	/**
	 * True only while runLookaheads replays scans, which makes scanToken record expansion paths.
	 */
	private boolean scanning=false;
	/**
	 * Counts successful consumes; once it passes 100, consume sweeps old token references out of
	 * the lookahead records.
	 */
	private int lookaheadCount=0;
	/**
	 * One preallocated exception that scanToken throws to end a scan as soon as its budget is used
	 * up with every scanned token matching.
	 */
	final private LookaheadSuccess lookaheadError=new LookaheadSuccess(null);
	/**
	 * Expected token sequences gathered for the next error message.
	 */
	private Vector<int[]> expansionList=new Vector<int[]>();
	private int[] currentExpansion;
	/**
	 * Kind consume wanted when it failed, or -1; buildError marks it as expected and then resets
	 * it.
	 */
	private int rejectedKind=-1;
	/**
	 * Sequence being built by recordExpansion, capped at 100 entries; expansionLength is how many
	 * are in use.
	 */
	private int[] expansionPath=new int[100];
	private int expansionLength;

	public static int guard;
	private static String[] literals;

	static {
		// Built once at class load through decode; entries are used by index for error messages,
		// default URIs and text appended to expression builders, so their order must be kept.
		literals=new String[] {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
		};
		// Fills the three expected-kind masks that buildError reads.
		initExpectedA();
		initExpectedB();
		initExpectedC();
	}

	// Reverses the XOR masking applied to the string table.
	private static String decode(String encoded) {
		char[] chars=encoded.toCharArray();
		for (int i=0; i<chars.length; i++) {
			int key;
			// The key cycles with period five, so characters 0, 5 and 10 share one key and
			// characters 1 and 6 share the next.
			switch (i%5) {
			case 0:
				key=28;
				break;
			case 1:
				key=4;
				break;
			case 2:
				key=60;
				break;
			case 3:
				key=3;
				break;
			default:
				key=84;
				break;
			}
			chars[i]=(char)(chars[i]^key);
		}
		// Interning makes equal texts share one String instance.
		return(new String(chars).intern());
	}

	/**
	 * Parses a query against the given ontology.
	 *
	 * @param ontology the ontology whose entities are looked up while parsing.
	 * @param namespaces the {@code Namespaces} object to be used for resolving prefixed
	 *	strings.
	 * @return the parse result.
	 * @throws LiteralException if there is a problem in parsing the query.
	 */
	public QueryBuilderState parseOntology(Ontology ontology, Namespaces namespaces) throws LiteralException {
		// The token stream is not reset here, so a second call continues after the first query;
		// reinit is needed before parsing new input.
		try {
			this.parsed=false;
			this.ontology=ontology;
			// A new state per call collects everything parseDocument finds, built on the caller's
			// namespaces so prefixed names can be expanded.
			this.result=new QueryBuilderState(namespaces);
			parseDocument();
			return this.result;
		} finally {
			this.ontology=null;
			this.result=null;
		}
	}

	/**
	 * Checks whether the last parse consumed a query keyword or directive.
	 *
	 * @return {@code true} if a keyword or directive was consumed, {@code false} otherwise.
	 */
	public boolean isParsed() { return(this.parsed); }

	/**
	 * Builds an object property of this name and asks the ontology whether it contains it, passing
	 * true as the second containsEntity argument; it reads this.ontology, so it is only usable
	 * during parseOntology.
	 */
	protected boolean hasObjectProperty(String name) throws KAON2Exception {
		ObjectProperty property=KAON2Manager.factory().objectProperty(name);
		return(this.ontology.containsEntity(property,true));
	}

	/**
	 * Same check for a data property.
	 */
	protected boolean hasDataProperty(String name) throws KAON2Exception {
		DataProperty property=KAON2Manager.factory().dataProperty(name);
		return(this.ontology.containsEntity(property,true));
	}

	/**
	 * Same check for an annotation property.
	 */
	protected boolean hasAnnotationProperty(String name) throws KAON2Exception {
		AnnotationProperty property=KAON2Manager.factory().annotationProperty(name);
		return(this.ontology.containsEntity(property,true));
	}

	/**
	 * Resolves against the base URI held in result at the moment of the call, so a base directive
	 * affects only URIs parsed after it; a string java.net.URI rejects becomes a LiteralException
	 * whose message wraps the string between two table entries.
	 */
	protected URI resolveUri(String uri) throws LiteralException {
		try {
			return(this.result.baseUri.resolve(uri));
		} catch (IllegalArgumentException e) {
			throw new LiteralException(SyntaxParser.literals[9]+uri+SyntaxParser.literals[8]);
		}
	}

	/**
	 * Existing terms such as variables pass through, URIs become individuals named by their string
	 * form, and anything else, such as numbers, booleans or strings, is wrapped as a constant.
	 */
	protected Term toTerm(Object raw) {
		if (raw instanceof Term) return((Term)raw);
		if (raw instanceof URI) return(KAON2Manager.factory().individual(raw.toString()));
		return(KAON2Manager.factory().constant(raw));
	}

	/**
	 * Keeps the original failure as the cause, so a number format or constant resolver error stays
	 * visible to the caller.
	 */
	protected LiteralException wrapError(Throwable error) {
		LiteralException result=new LiteralException(SyntaxParser.literals[6]);
		result.initCause(error);
		return(result);
	}

	public final void parseDocument() throws LiteralException {
		// The prologue must come before the query keyword; a base or prefix directive after it is
		// not accepted.
		parsePrologue();
		// Reuses the kind cached in currentKind if this token was already peeked, otherwise peeks
		// now; the same idiom opens each choice in the parser.
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 26:
			parseQueryHeader();
			break;
		case 30:
			parseAssertSection();
			break;
		case 29:
			parseBodySection();
			break;
		// With no query keyword the choice point is stamped and consume(-1) reports the failure
		// through buildError; the bare throw follows in case consume returns.
		default:
			errorPositions[0]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		// Optional directive; when absent only errorPositions[1] is stamped, so an error at this
		// same token also reports this point's expectations.
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 31:
			parseVersionDirective();
			if (SyntaxParser.guard!=0) errorPositions[1]=tokenIndex;
			break;
		default:
			errorPositions[1]=tokenIndex;
		}
		// The braced body is required for each query form, and the final consume(0) requires a
		// token of kind 0 after the footer, so any other token there fails.
		parseOptionalTail();
		parseFooter();
		consume(0);
	}

	final public void parsePrologue() throws LiteralException {
		// At most one base directive, then prefix directives until the first token that is not
		// kind 25.
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 24:
			parseBaseDirective();
			if (SyntaxParser.guard!=0) errorPositions[2]=tokenIndex;
			break;
		default:
			errorPositions[2]=tokenIndex;
		}
		prefixes: while (true) {
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 25:
				break;
			default:
				errorPositions[3]=tokenIndex;
				break prefixes;
			}
			parsePrefixDirective();
		}
	}

	final public void parseBaseDirective() throws LiteralException {
		 URI value;
		consume(24);
		this.parsed=true;
		// The new base is itself resolved through resolveUri, so it is taken relative to the base
		// held before it.
		value=parseFullUri();
		this.result.baseUri=value;
	}

	final public void parsePrefixDirective() throws LiteralException {
		 String prefix;  URI href;
		consume(25);
		this.parsed=true;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 8:
			consume(8);
			// The kind 8 image minus its last character is the prefix; an image of length n gives
			// its first n minus 1 characters.
			prefix=token.image.substring(0,token.image.length()-1);
			break;
		case 63:
			consume(63);
			// Kind 63 registers the empty prefix.
			prefix="";
			break;
		default:
			errorPositions[4]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		href=parseFullUri();
		// The prefix maps to the resolved URI text, so a relative namespace is made absolute
		// against the current base.
		result.namespaces.registerPrefix(prefix,href.toString());
	}

	final public void parseQueryHeader() throws LiteralException {
		 Variable variable;
		consume(26);
		this.parsed=true;
		result.root=QueryType.SELECT;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 27:
			consume(27);
			// Kind 27 after the keyword is optional and sets distinct.
			result.distinct=true;
			if (SyntaxParser.guard!=0) errorPositions[5]=tokenIndex;
			break;
		default:
			errorPositions[5]=tokenIndex;
		}
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		// Kind 74 stands in place of a variable list and sets ordered; otherwise one or more kind
		// 10 variables follow, each added to resultVariables in source order.
		case 74:
			consume(74);
			this.result.ordered=true;
			break;
		case 10:
			variables: while (true) {
				variable=parseVariable();
				this.result.resultVariables.add(variable);
				switch (this.currentKind>=0?this.currentKind:peekKind()) {
				case 10:
					break;
				default:
					errorPositions[6]=tokenIndex;
					break variables;
				}
			}
			break;
		default:
			errorPositions[7]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
	}

	final public void parseAssertSection() throws LiteralException {
		consume(30);
		this.parsed=true;
		// Sets the root only; no variables or template follow this keyword.
		result.root=QueryType.ASK;
	}

	final public void parseBodySection() throws LiteralException {
		consume(29);
		this.parsed=true;
		result.root=QueryType.CONSTRUCT;
		// The rule list fills a new head, kept apart from the body parsed later.
		parseRuleList();
	}

	final public void parseVersionDirective() throws LiteralException {
		 URI value;
		consume(31);
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 32:
			// Kind 32 is an optional token before the URI.
			consume(32);
			if (SyntaxParser.guard!=0) errorPositions[8]=tokenIndex;
			break;
		default:
			errorPositions[8]=tokenIndex;
		}
		value=parseUri();
		// Only the URI's string form is kept in result.label.
		result.label=value.toString();
	}

	final public void parseFooter() throws LiteralException {
		// Three optional clauses in fixed order: kind 40, limit (44), offset (45); an offset
		// before a limit leaves the 44 unconsumed, and consume(0) in parseDocument then fails.
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 40:
			parseVariableSection();
			if (SyntaxParser.guard!=0) errorPositions[9]=tokenIndex;
			break;
		default:
			errorPositions[9]=tokenIndex;
		}
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 44:
			parseLimitDirective();
			if (SyntaxParser.guard!=0) errorPositions[10]=tokenIndex;
			break;
		default:
			errorPositions[10]=tokenIndex;
		}
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 45:
			parseOffsetDirective();
			if (SyntaxParser.guard!=0) errorPositions[11]=tokenIndex;
			break;
		default:
			errorPositions[11]=tokenIndex;
		}
	}

	final public void parseVariableSection() throws LiteralException {
		// Requires 40 then 41, then one or more entries; the loop continues while the next token
		// can open an entry (10, 42 or 43).
		consume(40);
		consume(41);
		entries: while (true) {
			parseVariableEntry();
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 10:
			case 42:
			case 43:
				break;
			default:
				errorPositions[12]=tokenIndex;
				break entries;
			}
		}
	}

	final public void parseVariableEntry() throws LiteralException {
		 // asc stays true unless the entry is marked with kind 43.
		 Variable variable;  boolean asc=true;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 42:
		case 43:
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 42:
				consume(42);
				break;
			case 43:
				consume(43);
				asc=false;
				break;
			default:
				errorPositions[13]=tokenIndex;
				consume(-1);
				throw new LiteralException();
			}
			// A marked entry wraps its variable between 57 and 58, so a kind 43 entry with
			// variable b reads 43, 57, b, 58.
			consume(57);
			variable=parseVariable();
			consume(58);
			break;
		case 10:
			variable=parseVariable();
			break;
		default:
			errorPositions[14]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		// Each entry adds one variable and one flag, so a kind 42 entry then a kind 43 entry add
		// TRUE then FALSE, and a bare variable adds TRUE.
		result.variables.add(variable);
		result.optionalFlags.add(asc?Boolean.TRUE:Boolean.FALSE);
	}

	final public void parseLimitDirective() throws LiteralException {
		 int value;
		consume(44);
		// parseInteger limits the value to the int range; a larger literal fails in
		// Integer.parseInt and surfaces through wrapError.
		value=parseInteger();
		result.limit=value;
	}

	final public void parseOffsetDirective() throws LiteralException {
		 int value;
		consume(45);
		value=parseInteger();
		result.offset=value;
	}

	final public void parseOptionalTail() throws LiteralException {
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 33:
			// Kind 33 is an optional keyword before the required braced body, which goes into
			// result.body.
			consume(33);
			if (SyntaxParser.guard!=0) errorPositions[15]=tokenIndex;
			break;
		default:
			errorPositions[15]=tokenIndex;
		}
		parseBracedBody(result.body);
	}

	final public void parseRuleList() throws LiteralException {
		// A new ClauseLists per call, so rules from an earlier parse never mix in.
		result.head=new ClauseLists();
		consume(55);
		parseRule();
		// The separator alone cannot show whether another rule follows, because a trailing 61 is
		// allowed before 56; matchesSection(2) checks the separator and the next rule's first
		// token, so 61 followed by 56 ends the loop and leaves the 61 for the optional branch
		// below.
		while (matchesSection(2)) {
			consume(61);
			parseRule();
		}
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 61:
			consume(61);
			if (SyntaxParser.guard!=0) errorPositions[16]=tokenIndex;
			break;
		default:
			errorPositions[16]=tokenIndex;
		}
		consume(56);
	}

	final public void parseRule() throws LiteralException {
		// Kinds 49 to 51 open both a triple, with a property reference as subject, and a predicate
		// atom, so three tokens decide. For 50, a URI, then 57, the third token is neither a
		// variable nor a URI, the triple scan fails and the predicate atom branch is taken; triple
		// literals here come from listRule.
		if (matchesClause(3)) {
			parseTerms(result.head,listRule);
			return;
		}
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			parsePredicateAtom(result.head);
			break;
		default:
			errorPositions[17]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
	}

	final public void parseBracedBody(ClauseLists element) throws LiteralException {
		// At least one atom is required between 55 and 56, since parseBodyAtoms begins with
		// parseAtom.
		consume(55);
		parseBodyAtoms(element);
		consume(56);
	}

	/**
	 * Atoms are joined by 61 through recursion, one stack frame per atom; after a separator
	 * another atom is parsed only if the next kind can open one, so a trailing 61 before 56 is
	 * accepted.
	 */
	final public void parseBodyAtoms(ClauseLists element) throws LiteralException {
		parseAtom(element);
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 61:
			consume(61);
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 10:
			case 7:
			case 9:
			case 8:
			case 18:
			case 19:
			case 22:
			case 23:
			case 46:
			case 47:
			case 36:
			case 37:
			case 38:
			case 39:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 55:
				parseBodyAtoms(element);
				if (SyntaxParser.guard!=0) errorPositions[18]=tokenIndex;
				break;
			default:
				errorPositions[18]=tokenIndex;
			}
			break;
		default:
			errorPositions[19]=tokenIndex;
		}
	}

	final public void parseAtom(ClauseLists element) throws LiteralException {
		// The triple check runs first because kinds 49 to 51 open both triples and predicate
		// atoms; triple literals here come from atomRule.
		if (matchesTerm(3)) {
			parseTerms(element,atomRule);
			return;
		}
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 36:
			parseTypedAtom(element);
			break;
		case 37:
			parseNotAtom(element);
			break;
		case 38:
			parseBuiltinAtom(element);
			break;
		case 39:
			parseNegation(element);
			break;
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			parsePredicateAtom(element);
			break;
		// Kind 55 here opens a group of braced alternatives, not a plain nested body.
		case 55:
			parseAlternatives(element);
			break;
		default:
			errorPositions[20]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
	}

	final public void parseNegation(ClauseLists element) throws LiteralException {
		 ContextHolder state=new ContextHolder();
		// The holder joins element.rules before its body is parsed, keeping its place among
		// siblings; the nested atoms go into state.state, not into element.
		element.rules.add(state);
		consume(39);
		parseBracedBody(state.state);
	}

	final public void parseTypedAtom(ClauseLists element) throws LiteralException {
		 SortRef sort=new SortRef();
		// Same order as parseNegation: the SortRef is registered first, then its braced body fills
		// sort.clauses.
		element.sortRefs.add(sort);
		consume(36);
		parseBracedBody(sort.clauses);
	}

	final public void parseAlternatives(ClauseLists element) throws LiteralException {
		 ClauseLists disjunct;
		 // Each braced group becomes its own ClauseLists in values.alternatives, in source order;
		 // three groups joined by two 35 tokens give three alternatives, and a single group still
		 // gives a ValueRef with one.
		 ValueRef values=new ValueRef();
		element.valueRefs.add(values);
		disjunct=new ClauseLists();
		parseBracedBody(disjunct);
		values.alternatives.add(disjunct);
		alternatives: while (true) {
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 35:
				break;
			default:
				errorPositions[21]=tokenIndex;
				break alternatives;
			}
			consume(35);
			disjunct=new ClauseLists();
			parseBracedBody(disjunct);
			values.alternatives.add(disjunct);
		}
	}

	final public void parsePredicateAtom(ClauseLists element) throws LiteralException {
		 Predicate pred;  List args=new ArrayList();
		 Object last;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 50:
			last=parseObjectPropertyRef();
			break;
		case 49:
			last=parseDataPropertyRef();
			break;
		case 51:
			last=parseAnnotationPropertyRef();
			break;
		case 48:
			last=parseClassRef();
			break;
		case 52:
			// Kind 52 names the predicate by a plain URI rather than a class or property
			// reference.
			consume(52);
			last=parseUri();
			break;
		default:
			errorPositions[22]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		consume(57);
		// Arguments are read until a token that cannot open one, so zero arguments are allowed and
		// give arity 0; the accepted kinds match parseArgument, leaving out 48 and 52.
		arguments: while (true) {
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 10:
			case 7:
			case 9:
			case 8:
			case 18:
			case 19:
			case 22:
			case 23:
			case 46:
			case 47:
			case 49:
			case 50:
			case 51:
			case 53:
				// toTerm turns each raw value into a term, so URIs become individuals and literal
				// values constants.
				args.add(toTerm(parseArgument()));
				break;
			default:
				errorPositions[23]=tokenIndex;
				break arguments;
			}
		}
		consume(58);
		// A reference that is already a Predicate is used as is; a URI becomes a predicate symbol
		// whose arity is the argument count, so three arguments give arity 3.
		if (last instanceof Predicate) {
			pred=(Predicate)last;
			if (SyntaxParser.guard!=0) pred=KAON2Manager.factory().predicateSymbol(((URI)last).toString(),args.size());
		} else {
			pred=KAON2Manager.factory().predicateSymbol(((URI)last).toString(),args.size());
		}
		Literal literal=KAON2Manager.factory().literal(true,pred,args);
		element.literals.add(literal);
	}

	final public void parseNotAtom(ClauseLists element) throws LiteralException {
		 LiteralBuilder builder=new LiteralBuilder(this);
		consume(37);
		// The expression is gathered as text in the builder, and the literal it produces is added
		// to element.
		parseExpressionRoot(builder);
		element.literals.add(builder.toLiteral());
	}

	final public void parseBuiltinAtom(ClauseLists element) throws LiteralException {
		 LiteralBuilder builder=new LiteralBuilder(this);
		 Variable variable;
		// Form is 38, a variable, 77, then an expression; the variable is handed to
		// toEvaluateLiteral along with the expression text.
		consume(38);
		variable=parseVariable();
		consume(77);
		parseExpressionRoot(builder);
		element.literals.add(builder.toEvaluateLiteral(variable));
	}

	final public void parseTerms(ClauseLists element, LiteralSource factory1) throws LiteralException {
		 Object term1;
		// The subject is read once and shared by every predicate and object that follows.
		term1=parseArgument();
		parseTermList(element,factory1,term1);
	}

	/**
	 * term1 stays fixed across the whole list, each 59 starts a new predicate, and parseTermPair
	 * keeps term2 fixed across objects joined by 60. For s p o1 60 o2 59 q o3 the source builds
	 * (s,p,o1), (s,p,o2) and (s,q,o3) in that order.
	 */
	final public void parseTermList(ClauseLists element, LiteralSource factory1, Object term1) throws LiteralException {
		 Object term2;
		term2=parseSecondArgument();
		parseTermPair(element,factory1,term1,term2);
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 59:
			consume(59);
			// A 59 not followed by a variable or URI is accepted as trailing and ends the list.
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 10:
			case 7:
			case 9:
			case 8:
				parseTermList(element,factory1,term1);
				if (SyntaxParser.guard!=0) errorPositions[24]=tokenIndex;
				break;
			default:
				errorPositions[24]=tokenIndex;
			}
			break;
		default:
			errorPositions[25]=tokenIndex;
		}
	}

	final public void parseTermPair(ClauseLists element, LiteralSource factory1, Object term1, Object term2) throws LiteralException {
		 Literal t;
		 Object term3;
		term3=parseArgument();
		// One literal per object, added to element in source order.
		t=factory1.createLiteral(term1,term2,term3);
		element.literals.add(t);
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 60:
			consume(60);
			// A 60 not followed by a term-start kind is accepted as trailing.
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 10:
			case 7:
			case 9:
			case 8:
			case 18:
			case 19:
			case 22:
			case 23:
			case 46:
			case 47:
			case 49:
			case 50:
			case 51:
			case 53:
				parseTermPair(element,factory1,term1,term2);
				if (SyntaxParser.guard!=0) errorPositions[26]=tokenIndex;
				break;
			default:
				errorPositions[26]=tokenIndex;
			}
			break;
		default:
			errorPositions[27]=tokenIndex;
		}
	}

	/**
	 * Returns either a Variable or whatever parseConstantTerm yields, so callers get an Object and
	 * convert it themselves, as toTerm does.
	 */
	final public Object parseArgument() throws LiteralException {
		 Object result;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 10:
			result=parseVariable();
			break;
		case 53:
		case 49:
		case 51:
		case 50:
		case 18:
		case 19:
		case 8:
		case 9:
		case 22:
		case 23:
		case 46:
		case 47:
		case 7:
			result=parseConstantTerm();
			break;
		default:
			errorPositions[28]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		return(result);
	}

	/**
	 * Predicate position accepts only variables and URIs; literals, numbers and property
	 * references fail here.
	 */
	final public Object parseSecondArgument() throws LiteralException {
		 Object result;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 10:
			result=parseVariable();
			break;
		case 7:
		case 9:
		case 8:
			result=parseUri();
			break;
		default:
			errorPositions[29]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		return(result);
	}

	final public Variable parseVariable() throws LiteralException {
		Variable result;
		consume(10);
		// The variable name is the token image without its first character.
		result=KAON2Manager.factory().variable(token.image.substring(1));
		return(result);
	}

	final public Object parseConstantTerm() throws LiteralException {
		 Object result;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 53:
			// The pair 53, 54 with nothing between stands for a fixed URI from the string table.
			consume(53);
			consume(54);
			result=URI.create(SyntaxParser.literals[10]);
			break;
		case 49:
		case 51:
		case 50:
		case 18:
		case 19:
		case 8:
		case 9:
		case 22:
		case 23:
		case 46:
		case 47:
		case 7:
			result=parseValue();
			break;
		default:
			errorPositions[30]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		return(result);
	}

	final public Object parseValue() throws LiteralException {
		 Object result;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 7:
		case 9:
		case 8:
			result=parseUri();
			break;
		case 50:
			result=parseObjectPropertyRef();
			break;
		case 49:
			result=parseDataPropertyRef();
			break;
		case 51:
			result=parseAnnotationPropertyRef();
			break;
		case 46:
		case 47:
			// The primitive boolean is boxed to Boolean because result is an Object.
			result=parseBooleanLiteral();
			break;
		case 18:
		case 19:
			result=parseNumber();
			break;
		case 22:
		case 23:
			result=parseLiteral();
			break;
		default:
			errorPositions[31]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		return(result);
	}

	final public OWLClass parseClassRef() throws LiteralException {
		 OWLClass sort;  URI value;
		consume(48);
		value=parseUri();
		// The class is built from the resolved URI's string form; the ontology is not consulted
		// here.
		sort=KAON2Manager.factory().owlClass(value.toString());
		return(sort);
	}

	final public ObjectProperty parseObjectPropertyRef() throws LiteralException {
		 ObjectProperty property;  URI value;
		consume(50);
		value=parseUri();
		property=KAON2Manager.factory().objectProperty(value.toString());
		return(property);
	}

	final public DataProperty parseDataPropertyRef() throws LiteralException {
		 DataProperty property;  URI value;
		consume(49);
		value=parseUri();
		property=KAON2Manager.factory().dataProperty(value.toString());
		return(property);
	}

	final public AnnotationProperty parseAnnotationPropertyRef() throws LiteralException {
		 AnnotationProperty property;  URI value;
		consume(51);
		value=parseUri();
		property=KAON2Manager.factory().annotationProperty(value.toString());
		return(property);
	}

	final public String parseQuotedString() throws LiteralException {
		 String result;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 22:
			consume(22);
			break;
		case 23:
			consume(23);
			break;
		default:
			errorPositions[32]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		// Drops the first and last characters of a kind 22 or 23 image; no escape processing
		// happens in this method.
		result=token.image.substring(1,token.image.length()-1);
		return(result);
	}

	final public Object parseLiteral() throws LiteralException {
		 Object result;  URI type;  String lang;  String str;
		type=null;
		lang=null;
		str=parseQuotedString();
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 11:
		case 78:
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 11:
				consume(11);
				// The language tag is the kind 11 image without its first character.
				lang=token.image.substring(1);
				break;
			case 78:
				consume(78);
				// A tag and a datatype cannot both be read, since the switch takes one suffix, so
				// a set lang leaves type at the default below.
				type=parseUri();
				break;
			default:
				errorPositions[33]=tokenIndex;
				consume(-1);
				throw new LiteralException();
			}
			break;
		default:
			errorPositions[34]=tokenIndex;
		}
		// Without a datatype the default from the string table is used, which the next test
		// compares against.
		if (type==null) type=URI.create(SyntaxParser.literals[3]);
		if (lang!=null&&SyntaxParser.literals[3].equals(type.toString())) {
			// A tagged string with the default type stays a StringWithLanguage; anything else is
			// handed to ConstantResolver, whose failures become LiteralExceptions.
			return(new StringWithLanguage(str,lang));
		} else {
			try {
				result=ConstantResolver.instance.createConstant(str,type.toString());
			} catch (KAON2Exception e) {
				throw wrapError(e);
			}
		}
		return(result);
	}

	final public boolean parseBooleanLiteral() throws LiteralException {
		 boolean result=false;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 46:
			consume(46);
			result=true;
			break;
		case 47:
			consume(47);
			result=false;
			break;
		default:
			errorPositions[35]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		return(result);
	}

	final public Number parseNumber() throws LiteralException {
		 Number result;
		// The token kind picks the boxed type: kind 19 gives a Double, kind 18 an Integer.
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 19:
			result=parseDouble();
			break;
		case 18:
			result=parseInteger();
			break;
		default:
			errorPositions[36]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		return(result);
	}

	final public int parseInteger() throws LiteralException {
		 int result;
		consume(18);
		try {
			// Values beyond the int range, such as 2147483648, make parseInt throw and are
			// reported through wrapError.
			result=Integer.parseInt(token.image);
		} catch (NumberFormatException e) {
			throw wrapError(e);
		}
		return(result);
	}

	final public double parseDouble() throws LiteralException {
		 double result;
		consume(19);
		try {
			// Double.parseDouble accepts the token image as is; a NumberFormatException is wrapped
			// like in parseInteger.
			result=Double.parseDouble(token.image);
		} catch (NumberFormatException e) {
			throw wrapError(e);
		}
		return(result);
	}

	final public URI parseUri() throws LiteralException {
		 URI result;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 8:
		case 9:
			result=parsePrefixedUri();
			break;
		case 7:
			result=parseFullUri();
			break;
		default:
			errorPositions[37]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		return(result);
	}

	final public URI parsePrefixedUri() throws LiteralException {
		 URI uri;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 9:
			consume(9);
			// Both prefixed kinds go through expandString and then resolveUri, so an expansion
			// that is still relative is resolved against the base.
			uri=resolveUri(this.result.namespaces.expandString(token.image));
			break;
		case 8:
			consume(8);
			uri=resolveUri(this.result.namespaces.expandString(token.image));
			break;
		default:
			errorPositions[38]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		return(uri);
	}

	final public URI parseFullUri() throws LiteralException {
		 URI result;
		consume(7);
		// The first and last characters of the kind 7 image are dropped before resolving.
		result=resolveUri(token.image.substring(1,token.image.length()-1));
		return(result);
	}

	final public void parseExpressionRoot(LiteralBuilder sb) throws LiteralException {
		// Precedence from loosest to tightest: the 70 chain, the 71 chain, an optional 62 prefix,
		// one comparison, the 72 and 73 chain, the 74 to 76 chain, a sign prefix, then primaries.
		// Output is text appended to sb in source order, not a tree.
		parseOrExpr(sb);
	}

	final public void parseOrExpr(LiteralBuilder sb) throws LiteralException {
		parseAndExpr(sb);
		// For a 70 b 70 c the builder receives a, a table string, b, the same string, then c.
		operands: while (true) {
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 70:
				break;
			default:
				errorPositions[39]=tokenIndex;
				break operands;
			}
			consume(70);
			sb.append(SyntaxParser.literals[7]);
			parseAndExpr(sb);
		}
	}

	final public void parseAndExpr(LiteralBuilder sb) throws LiteralException {
		parseUnaryExpr(sb);
		// Same chain for kind 71, with its own table string between operands.
		operands: while (true) {
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 71:
				break;
			default:
				errorPositions[40]=tokenIndex;
				break operands;
			}
			consume(71);
			sb.append(SyntaxParser.literals[0]);
			parseUnaryExpr(sb);
		}
	}

	final public void parseUnaryExpr(LiteralBuilder sb) throws LiteralException {
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		// At most one 62 is taken here; nesting a second needs a parenthesised group through kind
		// 53.
		case 62:
			consume(62);
			sb.append(SyntaxParser.literals[2]);
			if (SyntaxParser.guard!=0) errorPositions[41]=tokenIndex;
			break;
		default:
			errorPositions[41]=tokenIndex;
		}
		parseRelationExpr(sb);
	}

	final public void parseRelationExpr(LiteralBuilder sb) throws LiteralException {
		parseTermExpr(sb);
		// Only one comparison per operand: in a 64 b 65 c parsing stops after b, and the leftover
		// 65 must then be accepted by an enclosing rule.
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 64:
				consume(64);
				// Kind 64 is written with a replacement text from the table instead of its own
				// image; this rewrites image on the token node itself.
				token.image=SyntaxParser.literals[5];
				break;
			case 65:
				consume(65);
				break;
			case 66:
				consume(66);
				break;
			case 67:
				consume(67);
				break;
			case 68:
				consume(68);
				break;
			case 69:
				consume(69);
				break;
			default:
				errorPositions[42]=tokenIndex;
				consume(-1);
				throw new LiteralException();
			}
			// Each comparison operator is written with a space on both sides.
			sb.append(' ');
			sb.append(token.image);
			sb.append(' ');
			parseTermExpr(sb);
			break;
		default:
			errorPositions[43]=tokenIndex;
		}
	}

	final public void parseTermExpr(LiteralBuilder sb) throws LiteralException {
		parseAdditive(sb);
	}

	final public void parseAdditive(LiteralBuilder sb) throws LiteralException {
		parseMultiplicative(sb);
		// Operands join left to right; between two operands sb gets a space, the operator image
		// and a space, with no grouping marks added.
		operands: while (true) {
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 72:
			case 73:
				break;
			default:
				errorPositions[44]=tokenIndex;
				break operands;
			}
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 72:
				consume(72);
				break;
			case 73:
				consume(73);
				break;
			default:
				errorPositions[45]=tokenIndex;
				consume(-1);
				throw new LiteralException();
			}
			sb.append(' ');
			sb.append(token.image);
			sb.append(' ');
			parseMultiplicative(sb);
		}
	}

	final public void parseMultiplicative(LiteralBuilder sb) throws LiteralException {
		parseUnary(sb);
		// Same loop one level tighter, so in a 72 b 74 c the b 74 c part is read inside one
		// parseMultiplicative call.
		operands: while (true) {
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 74:
			case 75:
			case 76:
				break;
			default:
				errorPositions[46]=tokenIndex;
				break operands;
			}
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 74:
				consume(74);
				break;
			case 75:
				consume(75);
				break;
			case 76:
				consume(76);
				break;
			default:
				errorPositions[47]=tokenIndex;
				consume(-1);
				throw new LiteralException();
			}
			sb.append(' ');
			sb.append(token.image);
			sb.append(' ');
			parseUnary(sb);
		}
	}

	final public void parseUnary(LiteralBuilder sb) throws LiteralException {
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		// A leading 72 is consumed and dropped, while a leading 73 appends a table string before
		// the operand.
		case 72:
		case 73:
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 72:
				consume(72);
				break;
			case 73:
				consume(73);
				sb.append(SyntaxParser.literals[4]);
				break;
			default:
				errorPositions[48]=tokenIndex;
				consume(-1);
				throw new LiteralException();
			}
			break;
		default:
			errorPositions[49]=tokenIndex;
		}
		parsePrimary(sb);
	}

	final public void parsePrimary(LiteralBuilder sb) throws LiteralException {
		// A name (79 or a URI) followed by 53 marks a call; two tokens are needed because a URI
		// alone is also a plain value.
		if (matchesBody(2)) {
			parseFunctionCall(sb);
			return;
		}
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 53:
		case 49:
		case 51:
		case 50:
		case 18:
		case 19:
		case 8:
		case 9:
		case 22:
		case 23:
		case 46:
		case 47:
		case 7:
		case 10:
			parseSimpleValue(sb);
			break;
		default:
			errorPositions[50]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
	}

	final public void parseFunctionCall(LiteralBuilder sb) throws LiteralException {
		 String name;
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 9:
		case 8:
		case 7:
			name=parseUri().toString();
			break;
		case 79:
			consume(79);
			name=token.image;
			break;
		default:
			errorPositions[51]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
		sb.append(name);
		// The opening 53 is written as '(' and the closing 54 as ')' around the arguments.
		consume(53);
		sb.append('(');
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 10:
		case 7:
		case 9:
		case 8:
		case 18:
		case 19:
		case 22:
		case 23:
		case 46:
		case 47:
		case 49:
		case 50:
		case 51:
		case 53:
		case 62:
		case 72:
		case 73:
		case 79:
			// The argument list may be empty: 53 directly followed by 54 writes the name then ().
			parseArgumentList(sb);
			if (SyntaxParser.guard!=0) errorPositions[52]=tokenIndex;
			break;
		default:
			errorPositions[52]=tokenIndex;
		}
		consume(54);
		sb.append(')');
	}

	final public void parseArgumentList(LiteralBuilder sb) throws LiteralException {
		parseExpressionRoot(sb);
		// Each 60 between arguments adds a table string, and each argument is a full expression.
		arguments: while (true) {
			switch (this.currentKind>=0?this.currentKind:peekKind()) {
			case 60:
				break;
			default:
				errorPositions[53]=tokenIndex;
				break arguments;
			}
			consume(60);
			sb.append(SyntaxParser.literals[1]);
			parseExpressionRoot(sb);
		}
	}

	final public void parseSimpleValue(LiteralBuilder sb) throws LiteralException {
		switch (this.currentKind>=0?this.currentKind:peekKind()) {
		case 10:
			// Variables and values are appended as objects, leaving their text form to
			// LiteralBuilder.
			sb.append(parseVariable());
			break;
		case 49:
		case 51:
		case 50:
		case 18:
		case 19:
		case 8:
		case 9:
		case 22:
		case 23:
		case 46:
		case 47:
		case 7:
			sb.append(parseValue());
			break;
		case 53:
			// A 53 to 54 group is bracketed by two table strings around the nested expression.
			consume(53);
			sb.append(SyntaxParser.literals[12]);
			parseExpressionRoot(sb);
			consume(54);
			sb.append(SyntaxParser.literals[11]);
			break;
		default:
			errorPositions[54]=tokenIndex;
			consume(-1);
			throw new LiteralException();
		}
	}

	private final boolean matchesSection(int n) {
		// Starts a scan at the last consumed token with a budget of n new tokens. The result is
		// inverted because scan methods report a mismatch as true; using up the budget with all
		// tokens matching throws lookaheadError, also a match. The finally block saves the attempt
		// in slot 0 for error replay.
		lookaheadLimit=n;
		lastScanPos=scanPos=token;
		try {
			return(!scanNextRule());
		} catch (LookaheadSuccess ls) {
			return(true);
		} finally {
			recordLookahead(0,n);
		}
	}

	private final boolean matchesClause(int n) {
		// Same pattern over a subject, predicate and object, saved in slot 1.
		lookaheadLimit=n;
		lastScanPos=scanPos=token;
		try {
			return(!scanHeadTriple());
		} catch (LookaheadSuccess ls) {
			return(true);
		} finally {
			recordLookahead(1,n);
		}
	}

	private final boolean matchesTerm(int n) {
		// Same pattern for triples inside bodies, saved in slot 2.
		lookaheadLimit=n;
		lastScanPos=scanPos=token;
		try {
			return(!scanBodyTriple());
		} catch (LookaheadSuccess ls) {
			return(true);
		} finally {
			recordLookahead(2,n);
		}
	}

	private final boolean matchesBody(int n) {
		// Same pattern for a function call start, saved in slot 3.
		lookaheadLimit=n;
		lastScanPos=scanPos=token;
		try {
			return(!scanFunctionCallStart());
		} catch (LookaheadSuccess ls) {
			return(true);
		} finally {
			recordLookahead(3,n);
		}
	}

	// Syntactic lookahead: each scan method returns true when the expected
	// token sequence does not match at the current scan position.

	private final boolean scanPredicateTerm() {
		 Node mark;
		// For alternatives scanPos goes back to mark before each retry, since a failed try may
		// have moved it; true is returned only if all alternatives mismatch.
		mark=scanPos;
		if (scanPredicateVariable()) {
			scanPos=mark;
			if (scanPredicateIri()) {
				return(true);
			}
		}
		return(false);
	}

	private final boolean scanArgumentVariable() {
		if (scanVariable()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanNextRule() {
		// A sequence: 61 must match, then a rule start; the first mismatch ends the scan.
		if (scanToken(61)) {
			return(true);
		}
		if (scanRuleItem()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanArgument() {
		 Node mark;
		mark=scanPos;
		if (scanArgumentVariable()) {
			scanPos=mark;
			if (scanConstantTerm()) {
				return(true);
			}
		}
		return(false);
	}

	private final boolean scanBodyTriple() {
		if (scanTriple()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanDataPropertyHead() {
		if (scanDataPropertyRef()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanDatatype() {
		// Kind 78 then a URI, the datatype form of a literal suffix.
		if (scanToken(78)) {
			return(true);
		}
		if (scanIri()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanFunctionIri() {
		if (scanIri()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanLanguageTag() {
		if (scanToken(11)) {
			return(true);
		}
		return(false);
	}

	private final boolean scanLiteralSuffix() {
		 Node mark;
		mark=scanPos;
		if (scanLanguageTag()) {
			scanPos=mark;
			if (scanDatatype()) {
				return(true);
			}
		}
		return(false);
	}

	private final boolean scanObjectTerm() {
		if (scanArgument()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanRdfLiteral() {
		 Node mark;
		if (scanQuotedString()) {
			return(true);
		}
		mark=scanPos;
		if (scanLiteralSuffix()) {
			scanPos=mark;
		}
		return(false);
	}

	private final boolean scanPredicateObject() {
		if (scanPredicateTerm()) {
			return(true);
		}
		if (scanObjectTerm()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanPredicateAtom() {
		if (scanPredicateHead()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanHeadTriple() {
		if (scanTriple()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanRuleItem() {
		 Node mark;
		mark=scanPos;
		if (scanHeadTriple()) {
			scanPos=mark;
			if (scanPredicateAtom()) {
				return(true);
			}
		}
		return(false);
	}

	private final boolean scanQuotedString() {
		 Node mark;
		mark=scanPos;
		if (scanToken(22)) {
			scanPos=mark;
			if (scanToken(23)) {
				return(true);
			}
		}
		return(false);
	}

	private final boolean scanTriple() {
		// Subject, then predicate, then object, as parseTerms reads up to its first object.
		if (scanArgument()) {
			return(true);
		}
		if (scanPredicateObject()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanPrefixedIri() {
		if (scanPrefixedName()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanAnnotationPropertyRef() {
		// Each property reference is its keyword kind followed by a URI.
		if (scanToken(51)) {
			return(true);
		}
		if (scanIri()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanObjectPropertyHead() {
		if (scanObjectPropertyRef()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanIriRef() {
		if (scanToken(7)) {
			return(true);
		}
		return(false);
	}

	private final boolean scanDataPropertyRef() {
		if (scanToken(49)) {
			return(true);
		}
		if (scanIri()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanPredicateKeyword() {
		if (scanToken(52)) {
			return(true);
		}
		return(false);
	}

	private final boolean scanPrefixedName() {
		 Node mark;
		mark=scanPos;
		if (scanToken(9)) {
			scanPos=mark;
			if (scanToken(8)) {
				return(true);
			}
		}
		return(false);
	}

	private final boolean scanObjectPropertyRef() {
		if (scanToken(50)) {
			return(true);
		}
		if (scanIri()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanFullIri() {
		if (scanIriRef()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanIri() {
		 Node mark;
		mark=scanPos;
		if (scanFullIri()) {
			scanPos=mark;
			if (scanPrefixedIri()) {
				return(true);
			}
		}
		return(false);
	}

	private final boolean scanClassKeyword() {
		if (scanToken(48)) {
			return(true);
		}
		return(false);
	}

	private final boolean scanBooleanValue() {
		if (scanBoolean()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanNumberValue() {
		if (scanNumber()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanLiteralValue() {
		if (scanRdfLiteral()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanClassHead() {
		if (scanClassKeyword()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanFunctionName() {
		if (scanToken(79)) {
			return(true);
		}
		return(false);
	}

	private final boolean scanAnnotationPropertyValue() {
		if (scanAnnotationPropertyRef()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanDataPropertyValue() {
		if (scanDataPropertyRef()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanPredicateHead() {
		 Node mark;
		mark=scanPos;
		// The same five head forms that parsePredicateAtom accepts, tried in turn.
		if (scanClassHead()) {
			scanPos=mark;
			if (scanObjectPropertyHead()) {
				scanPos=mark;
				if (scanDataPropertyHead()) {
					scanPos=mark;
					if (scanAnnotationPropertyHead()) {
						scanPos=mark;
						if (scanPredicateKeyword()) {
							return(true);
						}
					}
				}
			}
		}
		return(false);
	}

	private final boolean scanFunctionCall() {
		 Node mark;
		mark=scanPos;
		// Name is kind 79 or a URI, then 53 must follow.
		if (scanFunctionName()) {
			scanPos=mark;
			if (scanFunctionIri()) {
				return(true);
			}
		}
		if (scanToken(53)) {
			return(true);
		}
		return(false);
	}

	private final boolean scanDoubleValue() {
		if (scanDouble()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanObjectPropertyValue() {
		if (scanObjectPropertyRef()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanDouble() {
		if (scanToken(19)) {
			return(true);
		}
		return(false);
	}

	private final boolean scanFalse() {
		if (scanToken(47)) {
			return(true);
		}
		return(false);
	}

	private final boolean scanIriValue() {
		if (scanIri()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanValueChoice() {
		 Node mark;
		mark=scanPos;
		// Tries the alternatives of parseValue in order, URI forms first.
		if (scanIriValue()) {
			scanPos=mark;
			if (scanObjectPropertyValue()) {
				scanPos=mark;
				if (scanDataPropertyValue()) {
					scanPos=mark;
					if (scanAnnotationPropertyValue()) {
						scanPos=mark;
						if (scanLiteralValue()) {
							scanPos=mark;
							if (scanNumberValue()) {
								scanPos=mark;
								if (scanBooleanValue()) {
									return(true);
								}
							}
						}
					}
				}
			}
		}
		return(false);
	}

	private final boolean scanFunctionCallStart() {
		if (scanFunctionCall()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanPredicateIri() {
		if (scanIri()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanNil() {
		// 53 then 54, the pair parseConstantTerm turns into a fixed URI.
		if (scanToken(53)) {
			return(true);
		}
		if (scanToken(54)) {
			return(true);
		}
		return(false);
	}

	private final boolean scanAnnotationPropertyHead() {
		if (scanAnnotationPropertyRef()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanValue() {
		if (scanValueChoice()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanInteger() {
		if (scanToken(18)) {
			return(true);
		}
		return(false);
	}

	private final boolean scanConstantTerm() {
		if (scanConstantChoice()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanConstantChoice() {
		 Node mark;
		mark=scanPos;
		if (scanValue()) {
			scanPos=mark;
			if (scanNil()) {
				return(true);
			}
		}
		return(false);
	}

	private final boolean scanIntegerValue() {
		if (scanInteger()) {
			return(true);
		}
		return(false);
	}

	private final boolean scanNumber() {
		 Node mark;
		mark=scanPos;
		if (scanIntegerValue()) {
			scanPos=mark;
			if (scanDoubleValue()) {
				return(true);
			}
		}
		return(false);
	}

	private final boolean scanVariable() {
		if (scanToken(10)) {
			return(true);
		}
		return(false);
	}

	private final boolean scanTrue() {
		if (scanToken(46)) {
			return(true);
		}
		return(false);
	}

	private final boolean scanBoolean() {
		 Node mark;
		mark=scanPos;
		if (scanTrue()) {
			scanPos=mark;
			if (scanFalse()) {
				return(true);
			}
		}
		return(false);
	}

	private final boolean scanPredicateVariable() {
		if (scanVariable()) {
			return(true);
		}
		return(false);
	}

	private static void initExpectedA() {
		expectedA=new int[]{};
	}

	private static void initExpectedB() {
		expectedB=new int[]{};
	}

	private static void initExpectedC() {
		expectedC=new int[]{};
	}

	public SyntaxParser(InputStream stream){
		this(stream,null);
	}

	public SyntaxParser(InputStream stream, String encoding){
		// An unsupported encoding name surfaces as an unchecked RuntimeException wrapping the
		// original.
		try { charStream=new CharStream(stream,encoding,1,1); } catch(final UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
		tokenSource=new TokenManager(charStream);
		// token starts as an empty node, so the first peek or consume reads the first real token
		// through token.next.
		token=new Node();
		this.currentKind=-1;
		tokenIndex=0;
		// Choice points start at -1 so none matches tokenIndex before it is stamped.
		for(int i=0; i<55; i++) {
			errorPositions[i]=-1;
			if (SyntaxParser.guard!=0) {
				KAON2Exception.guard++;
				break;
			}
		}
		// Each lookahead slot starts with one fresh record, so recordLookahead finds a node to
		// reuse.
		for(int i=0; i<lookaheadStates.length; i++) {
			lookaheadStates[i]=new TreeNode();
			if (SyntaxParser.guard!=0) break;
		}
	}

	public void reinit(InputStream stream){ reinit(stream,null); }

	/**
	 * Resets the stream, token chain, index, choice points and lookahead records as the
	 * constructor does, so the parser can be reused on new input.
	 */
	public void reinit(InputStream stream, String encoding){
		try { charStream.reinit(stream,encoding,1,1); } catch(final UnsupportedEncodingException e){
			throw new RuntimeException(e);
		}
		tokenSource.reinit(charStream);
		token=new Node();
		this.currentKind=-1;
		tokenIndex=0;
		for(int i=0; i<55; i++) {
			errorPositions[i]=-1;
			if (SyntaxParser.guard!=0) break;
		}
		for(int i=0; i<lookaheadStates.length; i++) {
			lookaheadStates[i]=new TreeNode();
			if (SyntaxParser.guard!=0) break;
		}
	}

	public SyntaxParser(Reader stream){
		charStream=new CharStream(stream,1,1);
		tokenSource=new TokenManager(charStream);
		token=new Node();
		this.currentKind=-1;
		tokenIndex=0;
		for(int i=0; i<55; i++) {
			errorPositions[i]=-1;
			if (SyntaxParser.guard!=0) break;
		}
		for(int i=0; i<lookaheadStates.length; i++) {
			lookaheadStates[i]=new TreeNode();
			if (SyntaxParser.guard!=0) break;
		}
		if (KAON2Exception.guard!=0) SyntaxParser.guard++;
	}

	public void reinit(Reader stream){
		charStream.reinit(stream,1,1);
		tokenSource.reinit(charStream);
		token=new Node();
		this.currentKind=-1;
		tokenIndex=0;
		for(int i=0; i<55; i++) {
			errorPositions[i]=-1;
			if (SyntaxParser.guard!=0) break;
		}
		for(int i=0; i<lookaheadStates.length; i++) {
			lookaheadStates[i]=new TreeNode();
			if (SyntaxParser.guard!=0) break;
		}
	}

	public SyntaxParser(TokenManager tokenSource){
		// charStream is not set here, so only reinit(TokenManager) fits a parser built this way.
		this.tokenSource=tokenSource;
		token=new Node();
		this.currentKind=-1;
		tokenIndex=0;
		for(int i=0; i<55; i++) {
			errorPositions[i]=-1;
			if (SyntaxParser.guard!=0) break;
		}
		for(int i=0; i<lookaheadStates.length; i++) {
			lookaheadStates[i]=new TreeNode();
			if (SyntaxParser.guard!=0) break;
		}
	}

	public void reinit(TokenManager tokenSource) {
		this.tokenSource=tokenSource;
		token=new Node();
		this.currentKind=-1;
		tokenIndex=0;
		for(int i=0; i<55; i++) {
			errorPositions[i]=-1;
			if (SyntaxParser.guard!=0) break;
		}
		for(int i=0; i<lookaheadStates.length; i++) {
			lookaheadStates[i]=new TreeNode();
			if (SyntaxParser.guard!=0) break;
		}
	}

	private final Node consume(final int kind) throws LiteralException {
		 Node previous;
		// Moves along the chain, fetching from tokenSource only when no lookahead has already
		// linked the next node.
		if((previous=this.token).next!=null) token=token.next; else token=token.next=tokenSource.getNextToken();
		this.currentKind=-1;
		if(token.kind==kind){
			tokenIndex++;
			// After more than 100 matches since the last sweep, records whose position lies behind
			// tokenIndex drop their token, letting old parts of the chain be collected.
			if(++lookaheadCount>100){
				lookaheadCount=0;
				for(int i=0; i<lookaheadStates.length; i++){
					 TreeNode current=lookaheadStates[i];
					while(current!=null){
						if(current.position<tokenIndex) current.value=null;
						current=current.next;
					}
				}
			}
			return(token);
		}
		// On a mismatch token is put back to the previous node so the error names the last good
		// token, and the wanted kind is kept for buildError.
		token=previous;
		rejectedKind=kind;
		throw buildError();
	}

	private final boolean scanToken(final int kind){
		// At the frontier a step costs one unit of budget and may fetch a new token; behind it,
		// after a backtrack, the scan just follows existing links.
		if(scanPos==lastScanPos){
			lookaheadLimit--;
			if(scanPos.next==null) lastScanPos=scanPos=scanPos.next=tokenSource.getNextToken(); else lastScanPos=scanPos=scanPos.next;
		} else scanPos=scanPos.next;
		if(scanning){
			// register scanned paths
			int j=0;
			 Node tok=token;
			// j is the distance from the last consumed token to scanPos, so the first token after
			// it gives 1; if scanPos is off that chain nothing is recorded.
			while(tok!=null&&tok!=scanPos){ j++; tok=tok.next; }
			if(tok!=null) recordExpansion(kind,j);
		}
		if(scanPos.kind!=kind) return(true);
		// Budget used up at the frontier with a matching token: the throw ends the whole scan at
		// once as a success.
		if(lookaheadLimit==0&&scanPos==lastScanPos) throw lookaheadError;
		return(false);
	}

	/**
	 * Steps one token forward without checking its kind, updating tokenIndex and the cached kind
	 * as consume does.
	 */
	public final Node advanceToken() { if(token.next!=null) token=token.next; else token=token.next=tokenSource.getNextToken(); this.currentKind=-1; tokenIndex++; return(token); }

	public final Node tokenAhead(final int k) {
		 // k of 0 returns the start token itself and k of 1 the next one; missing tokens are
		 // fetched and linked, so later parsing sees them.
		 Node t=lookaheadMode?scanPos:token;
		for(int i=0; i<k; i++) if(t.next!=null) t=t.next; else t=t.next=tokenSource.getNextToken();
		return(t);
	}

	private final int peekKind() {
		// Reads without consuming; nextToken is left on the peeked node, but stays null when the
		// token had to be fetched.
		if((nextToken=token.next)==null){
			// There is no next token; request one from the token source.
			return(this.currentKind=(token.next=tokenSource.getNextToken()).kind);
		}
		return(this.currentKind=nextToken.kind);
	}

	private final void recordExpansion(int kind, int depth) {
		// Deeper paths than expansionPath can hold are ignored.
		if (depth>=100) return;
		// A token one step deeper than the current path extends it, e.g. a path of a with depth 2
		// for b becomes a, b.
		if (depth==this.expansionLength+1) {
			this.expansionPath[this.expansionLength++]=kind;
			if (SyntaxParser.guard==0) return;
		}
		// Otherwise the current path is copied and added to expansionList unless an equal sequence
		// is there; then the path is cut to depth with kind as its last entry, so a, b followed by
		// c at depth 1 stores a, b and leaves c.
		if (this.expansionLength==0) return;
		this.currentExpansion=new int[this.expansionLength];
		for (int i=0;i<this.expansionLength;++i) this.currentExpansion[i]=this.expansionPath[i];
		boolean duplicate=false;
		Enumeration<int[]> e=expansionList.elements();
		while (e.hasMoreElements()) {
			int[] oldEntry=e.nextElement();
			if (oldEntry.length==this.currentExpansion.length) {
				duplicate=true;
				for (int i=0;i<this.currentExpansion.length;i++) {
					if (oldEntry[i]!=this.currentExpansion[i]) {
						duplicate=false;
						if (SyntaxParser.guard==0) break;
					}
					if (SyntaxParser.guard!=0) break;
				}
				if (duplicate) break;
			}
			if (SyntaxParser.guard!=0) break;
		}
		if (!duplicate) expansionList.addElement(this.currentExpansion);
		// Depth 0 only flushes the pending path, which buildError uses to finish.
		if (depth==0) return;
		this.expansionLength=depth;
		this.expansionPath[depth-1]=kind;
	}

	public LiteralException buildError() {
		// Starts from an empty list so only this failure's expectations are reported.
		this.expansionList.removeAllElements();
		final boolean[] la1tokens=new boolean[80];
		for (int i=0; i<80; ++i) la1tokens[i]=false;
		// The kind consume wanted is listed first.
		if (this.rejectedKind >= 0) {
			la1tokens[this.rejectedKind]=true;
			this.rejectedKind=-1;
		}
		// Choice points stamped at the current tokenIndex took their default branch at this very
		// token, so their masks add the kinds they could have accepted.
		for (int i=0;i<55;i++) {
			if (this.errorPositions[i]==this.tokenIndex) {
				for (int j=0;j<32;j++) {
					if ((expectedA[i]&(1<<j))!=0) la1tokens[j]=true;
					if ((expectedB[i]&(1<<j))!=0) la1tokens[32+j]=true;
					if ((expectedC[i]&(1<<j))!=0) la1tokens[64+j]=true;
					if (SyntaxParser.guard!=0) break;
				}
			}
			if (SyntaxParser.guard!=0) break;
		}
		// Each marked kind becomes a one-token sequence.
		for (int i=0;i<80;i++) {
			if (la1tokens[i]) {
				this.currentExpansion=new int[1];
				this.currentExpansion[0]=i;
				expansionList.addElement(this.currentExpansion);
			}
			if (SyntaxParser.guard!=0) break;
		}
		this.expansionLength=0;
		// Replayed lookaheads add multi-token sequences, and the final recordExpansion(0,0)
		// flushes the last path.
		runLookaheads();
		recordExpansion(0,0);
		final int[][] exptokseq=new int[expansionList.size()][];
		for (int i=0;i<expansionList.size();i++) {
			exptokseq[i]=expansionList.elementAt(i);
			if (SyntaxParser.guard!=0) break;
		}
		// The exception gets the last good token, every gathered sequence and the token image
		// table for its message.
		return(new LiteralException(token,exptokseq,tokenImage));
	}

	// Intentionally empty.
	public final void hookBefore() {}
	public final void hookAfter() {}

	private final void runLookaheads() {
		this.scanning=true;
		for (int i=0;i<4;i++) {
			try {
				 TreeNode p=lookaheadStates[i];
				do {
					// Only attempts whose scan reached past the current index are replayed, since
					// only they saw tokens beyond the failure point.
					if(p.position>tokenIndex) {
						lookaheadLimit=p.lookahead;
						lastScanPos=scanPos=p.value;
						switch (i) {
						case 0:
							scanNextRule();
							break;
						case 1:
							scanHeadTriple();
							break;
						case 2:
							scanBodyTriple();
							break;
						case 3:
							scanFunctionCallStart();
							break;
						}
					}
					p=p.next;
				} while (p!=null);
			} catch (LookaheadSuccess ls) {}
			if (SyntaxParser.guard!=0) break;
		}
		this.scanning=false;
	}

	private final void recordLookahead(int index, int amount) {
		 TreeNode node=lookaheadStates[index];
		// A record whose position is beyond tokenIndex still covers tokens ahead and is kept; the
		// walk stops at the first free one or appends a new one.
		while(node.position > tokenIndex) {
			// while current node is occupied by another lookahead, try next node
			if(node.next==null) {
				node=(node.next=new TreeNode());
				break;
			}
			node=node.next;
			if (SyntaxParser.guard!=0) break;
		}
		// position is the furthest index the scan reached: with tokenIndex 10, n of 3 and a limit
		// left at 1 after two new tokens, it is 12.
		node.position = tokenIndex + amount - lookaheadLimit;
		node.value = token;
		node.lookahead = amount;
	}
}
