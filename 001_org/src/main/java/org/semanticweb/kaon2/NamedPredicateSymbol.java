package org.semanticweb.kaon2;

import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Term;

/**
 * Class for named predicate.
 */
public class NamedPredicateSymbol implements PredicateFactory {

	/**
	 * Namespace of the predicate.
	 */
	protected final String namespace;

	/**
	 * Localname of the predicate.
	 */
	protected final String name;

	/**
	 * Message of the exception thrown for an empty term list.
	 */
	private static String errorMessage;

	/* the message is stored XOR-encoded */
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 58;
					break;
				case 1:
					key = 3;
					break;
				case 2:
					key = 58;
					break;
				case 3:
					key = 102;
					break;
				default:
					key = 47;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		errorMessage = new String(chars).intern();
	}
	
	/**
	 * Construct a predicate symbol.
	 * 
	 * @param namespace
	 *            - namespace of the predicate.
	 * @param name
	 *            - name of the predicate.
	 */
	public NamedPredicateSymbol(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * Get name of the predicate.
	 * 
	 * @return string
	 */
	public String getName() {
		return namespace;
	}

	/**
	 * Get local name of the predicate.
	 * 
	 * @return string
	 */
	public String getName2() {
		return name;
	}

	/**
	 * Create the predicate with the given arity.
	 * 
	 * @param arity
	 *            - arity of the predicate.
	 * @return string representing the signature of the predicate.
	 */
	public String toSignature(int arity) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(name);
		buffer.append('(');
		for (int i = 1; i <= arity; ++i) {
			if (i != 1) {
				buffer.append(',');
			}
			buffer.append('$');
			buffer.append(i);
			if (AbstractVisitor.flowMode != 0) {
				break;
			}
		}
		buffer.append(')');
		return buffer.toString();
	}

	/** Create a predicate applied to the term list. */
	public Predicate createPredicate(List<Term> terms) throws KAON2Exception {
		if (terms.isEmpty()) {
			throw new KAON2Exception(NamedPredicateSymbol.errorMessage);
		}
		String signature = toSignature(terms.size());
		terms.add(0, KAON2Manager.factory().constant(signature));
		return KAON2Manager.factory().ifTrue(terms.size());
	}
}
