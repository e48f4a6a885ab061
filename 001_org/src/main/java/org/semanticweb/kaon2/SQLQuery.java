/*
 * Supplies one fixed SQL string for a query whose expressions are handed to the superclass
 * constructor.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.SQLExpression;

public class SQLQuery extends SQLExpressionQuery {
    private static final String sql;
    static {
        // Runs once when the class loads, so every getSql call returns the same interned string.
        sql=decode("");
    }

    public SQLQuery(SQLExpression[] queryExpressions) throws KAON2Exception {
        super(queryExpressions);
    }

    @Override
    public String getSql() {
        return sql;
    }

    /** Reverses the XOR encoding of the string constant. */
    private static String decode(String encoded) {
        char[] chars=encoded.toCharArray();
        // The key cycles through five values by position, and applying the same XOR twice restores
        // the input.
        for (int i=0;i<chars.length;i++) {
            int key;
            switch (i%5) {
                case 0: key=60; break;
                case 1: key=72; break;
                case 2: key=118; break;
                case 3: key=123; break;
                default: key=104; break;
            }
            chars[i]=(char)(chars[i]^key);
        }
        return new String(chars).intern();
    }

}
