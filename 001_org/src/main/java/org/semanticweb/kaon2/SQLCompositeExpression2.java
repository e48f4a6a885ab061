package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.SQLExpression;

/**
 * A composite SQL expression.
 */
public class SQLCompositeExpression2 extends SQLExpressionQuery {

    private static String text;

    // Decodes the SQL text.
    static {
        char[] b = "".toCharArray();
        for( int j = 0; j < b.length; j++ ) {
            int k;
            switch(j%5) {
              case 0: k = 43; break;
              case 1: k = 118; break;
              case 2: k = 117; break;
              case 3: k = 21; break;
              default: k = 26;
            }
            b[j] = (char)(b[j]^k);
        }
        text = new String(b).intern();
    }

    /**
     * Create a new composite expression.
     * 
     * @param arguments the expression arguments
     * @throws KAON2Exception
     */
    public SQLCompositeExpression2(SQLExpression[] arguments) throws KAON2Exception {
        super(arguments);
    }
    
    @Override
    public String getSqlText() {
        return text;
    }
    
}
