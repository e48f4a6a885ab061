package org.semanticweb.kaon2;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.owl.elements.ObjectNot;
import org.semanticweb.kaon2.api.owl.elements.ObjectOneOf;

/**
 * Implementation of the ObjectNot interface. The description is a fixed
 * field. The equality of two instances requires their underlying descriptions
 * to be identical (by reference). The hash code is the negation of the hash
 * code of its description.
 */
public class ObjectComplement extends AbstractDescription implements
		ObjectNot {
	private static final long serialVersionUID = -8681362524112109263L;

	/**
	 * The target description to be negated.
	 */
	protected final Description description;

	/**
	 * The global intern pool.
	 */
	protected static final InternPool<ObjectComplement> cache;

	static {
		// XOR-decodes the string constant
		char[] chars = "".toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 31;
				break;
			case 1:
				key = 90;
				break;
			case 2:
				key = 20;
				break;
			case 3:
				key = 93;
				break;
			default:
				key = 112;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		strings = new String(chars).intern();
		cache = new InternPool<ObjectComplement>();
	}

	/**
	 * Builds an instance over the given description.
	 * 
	 * @param description
	 *            The target non-<code>null</code> description to be negated.
	 */
	protected ObjectComplement(Description description) {
		this.description = description;
	}

	public Description getDescription() {
		return description;
	}

	public Object accept(KAON2Visitor visitor) {
		return (visitor.visit(this));
	}

	public boolean isInNNF() {
		return (description instanceof OWLClass || description instanceof ObjectOneOf);
	}

	public Description getNNF() {
		if (isInNNF())
			return (this);
		else
			return (description.getComplementNNF());
	}

	public Description getComplementNNF() {
		return (description.getNNF());
	}

	public Description getSimplified() {
		Description simpleDescription = description.getSimplified();
		if (simpleDescription instanceof ObjectNot)
			return (((ObjectNot) simpleDescription).getDescription());
		else if (OWLClassImpl.TOP.equals(simpleDescription))
			return (OWLClassImpl.BOTTOM);
		else if (OWLClassImpl.BOTTOM.equals(simpleDescription))
			return (OWLClassImpl.TOP);
		else
			return (intern2(simpleDescription));
	}

	/**
	 * Appends the textual form of this description.
	 * 
	 * @param buffer
	 *            The output area receiving the characters.
	 * @param namespaces
	 *            The identifier normalizer.
	 */
	public void toString(StringBuffer buffer, Namespaces namespaces) {
		buffer.append(strings);
		description.toString(buffer, namespaces);
		buffer.append(']');
	}

	@Override
	protected boolean isEqualTo(AbstractTerm term) {
		return (description == ((ObjectComplement) term).description);
	}

	@Override
	protected int hashCodeValue() {
		return (-description.hashCode());
	}

	/**
	 * Processes the de-serialization protocol.
	 * 
	 * @return The interned replacement object.
	 */
	protected Object readResolve() {
		return (cache.intern(this));
	}

	/**
	 * Returns the interned instance for the given description.
	 * 
	 * @param description
	 *            The target (non-<code>null</code>) description to be negated.
	 * @return The interned instance.
	 */
	public static ObjectComplement intern2(
			Description description) {
		return (cache.intern(new ObjectComplement(description)));
	}

	/**
	 * Reads the string representation of an instance and returns it in the
	 * form that it would be delivered by {@link #intern2(Description)}.
	 * 
	 * @param tokenizer
	 *            The low-level string accessor.
	 * @param namespaces
	 *            URI resolver.
	 * 
	 * @return The interned instance.
	 * @throws KAON2Exception
	 *             Expected strings do not exist or do not satisfy the
	 *             expectations.
	 */
	public static ObjectComplement parse(StreamTokenizer tokenizer,
			Namespaces namespaces) throws KAON2Exception {
		nextToken(tokenizer);
		return (intern2(AbstractDescription.parse(tokenizer, namespaces)));
	}

	private static String strings;
}
