// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Constant;
import org.semanticweb.kaon2.api.owl.elements.*;

/**
 * The fragment's DataHasValue: a data property has a given value. Also writes and reads the symbols
 * of functional terms and constants: a quoted string, a number or a (namespace-expanded) word.
 */
public class DataHasValueFactory extends AbstractDescription implements DataHasValue {
	protected static final InternPool<DataHasValueFactory> pool = new InternPool<DataHasValueFactory>();

	protected final DataProperty dataProperty;
	protected final Constant value;

	protected DataHasValueFactory(DataProperty dataProperty, Constant value) {
		this.dataProperty = dataProperty;
		this.value = value;
	}

	public static DataHasValueFactory create(DataProperty dataProperty, Constant value) {
		return pool.intern(new DataHasValueFactory(dataProperty, value));
	}

	protected Object[] parts() {
		return new Object[] { dataProperty, value };
	}

	public boolean isInNNF() {
		return true;
	}

	public Description getNNF() {
		return this;
	}

	/** No value of the property equals the given one. */
	public Description getComplementNNF() {
		return DataSomeFactory.create(DataNotFactory.create(DataOneOfFactory.create(value)), dataProperty);
	}

	public Description getSimplified() {
		return this;
	}

	public static void appendSymbol(Object symbol, StringBuffer buffer, Namespaces namespaces) {
		if (symbol instanceof String)
			buffer.append('"').append(((String) symbol).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		else if (symbol instanceof AbstractTerm)
			((AbstractTerm) symbol).toString(buffer, namespaces);
		else
			buffer.append(symbol);
	}

	public static Object parseSymbol(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		Object symbol;
		if (tokenizer.ttype == '"')
			symbol = tokenizer.sval;
		else if (tokenizer.ttype == StreamTokenizer.TT_NUMBER)
			symbol = tokenizer.nval;
		else if (tokenizer.ttype == StreamTokenizer.TT_WORD)
			symbol = namespaces.expandString(tokenizer.sval);
		else
			throw new KAON2Exception("Unexpected token " + tokenizer + ".");
		AbstractDescription.nextToken(tokenizer);
		return symbol;
	}
}
