/*
 * Built-in binary predicate that can be evaluated only when both of its arguments are already
 * bound. rewriteLiteral reports cost 2 when both flags are set and -1000 otherwise, which marks
 * the literal as unusable. createCursor enforces the same rule by throwing, then builds a plain
 * node or a listener-aware node. The predicate symbol, with arity 2, and the error message are
 * built once, in static initializers.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.PredicateSymbol;

/**
 * Binary built-in predicate that can only be evaluated when both arguments are bound.
 */
public class BoundPairPredicate implements GoalFactory {
    public static final PredicateSymbol predicateSymbol;
    private static String errorMessage = xorDecode(toXorChars(""));
    static {
    	predicateSymbol = KAON2Manager.factory().predicateSymbol(xorDecode(toXorChars("")),2);
    }
    
    private static char[] toXorChars(String name) {
		char[] chars = name.toCharArray();
		int length;
		// strings shorter than two characters get only their first character masked
		do {
			length = chars.length;
			if (length >= 2)
				return chars;
		} while (length == 0);
		chars[0] ^= 0x1b;
		return chars;
	}

	private static String xorDecode(char[] chars) {
		char one = 'x';
		for (int i = 0; i<chars.length ; i++) {
			switch(i%5) {
				case 0:
					one = 0x12;
					break;
				case 1:
					one = 0x71;
					break;
				case 2:
					one = 0x40;
					break;
				case 3:
					one = 0x08;
					break;
				case 4:
					one = 0x1b;
					break;
			}
			chars[i]=(char)(chars[i]^one);
		}
		return new String(chars).intern();
	}
    /**
     * The parameters of the same name in rewriteLiteral and createCursor shadow this field, so
     * those methods read the caller's flags, not this array.
     */
    protected static boolean[] boundFlags;

    static { boundFlags = new boolean[] { true, true }; }
    
    protected final InputNode leftInput;
    protected final BindingHandler rightInput;
    
	public BoundPairPredicate(InputNode leftInput, BindingHandler rightInput) {
		super();
		this.leftInput = leftInput;
		this.rightInput = rightInput;
		
	}
	
	public Predicate getPredicate() {
		return predicateSymbol;
	}
	
	public InputNode getHead() {
		return leftInput;
	}
	
	public boolean isFlagged() {
		return false;
	}
	
	public int getCount() {
		return 2;
	}
	
	public boolean isCompiled() {
		return true;
	}
	
	public int rewriteLiteral(Literal literal, boolean[] boundFlags) {
		// Example: flags {true, false} give -1000, and {true, true} give 2.
		if (!boundFlags[0] || !boundFlags[1]) return -1000;
		
		return 2;
	}

	public MetadataCursor createCursor(ChangeListener listener, QueryContext queryContext, boolean[] boundFlags, int[][] boundArguments) throws KAON2Exception {
		// Throws if any bound-argument tuples are passed, if the flags are null, or if either flag
		// is false. A null boundArguments counts as none. The null check comes before indexing the
		// flags.
		if ((boundArguments != null && boundArguments.length != 0) || null == boundFlags || !boundFlags[0] || ! boundFlags[1]) throw new KAON2Exception(errorMessage);

		// Without a listener, no change notifications are wired in.
		if (null == listener)
			return new AbstractNode(this);
		return new ListenerNode(this,listener);
	}

}
