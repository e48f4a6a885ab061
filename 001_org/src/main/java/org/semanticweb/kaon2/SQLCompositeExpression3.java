/*
 * SQL expression built from subexpressions, which are handed to SQLBaseExpression. Its toSQL
 * returns a fixed keyword computed once in the static initializer.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.SQLExpression;

/**
 * General SQL expression composed of subexpressions.
 *
 */
public class SQLCompositeExpression3 extends SQLBaseExpression {
	/**
	 * Creates a new expression. 
	 * @param subexpressions The subexpressions.
	 */
	public SQLCompositeExpression3(SQLExpression[] subexpressions) throws KAON2Exception {
		super(subexpressions);
	}
	
	@Override
	public String toSQL() {
		// Returns the same string on every call and includes no text from the subexpressions.
		return sqlKeyword;
	}
	
	private static final String sqlKeyword;
    static {
        // XOR-decodes the stored string
        char[] chars="".toCharArray();
        // Each character is XORed with a key chosen by its index modulo 5, and the result is
        // interned.
        for (int i=0;i<chars.length;i++) {
            int key;
            switch (i%5) {
            case 0: key=85; break;
            case 1: key=110; break;
            case 2: key=88; break;
            case 3: key=89; break;
            default: key=33; break;
            }
            chars[i]=(char)(chars[i]^key);
        }
        sqlKeyword=new String(chars).intern();
    }
}
