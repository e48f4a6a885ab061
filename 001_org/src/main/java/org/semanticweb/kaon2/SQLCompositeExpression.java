/*
 * An SQLExpressionQuery built from an array of SQL expressions. getText returns a single fixed
 * text shared by every instance, whatever expressions were passed.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.SQLExpression;

public class SQLCompositeExpression extends SQLExpressionQuery {
        /**
         * The expressions go to the superclass only, and getText does not read them.
         */
        public SQLCompositeExpression(SQLExpression[] expressions) throws KAON2Exception {
            super(expressions);
        }

        @Override
        public String getText() {
            return text;
        }

        // Decodes an XOR-obfuscated string literal.
        private static String decode(String encoded) {
            char[] chars=encoded.toCharArray();
            int i=0;
            do {
                int key;
                switch (i%5) {
                    case 0: key=27; break;
                    case 1: key=3; break;
                    case 2: key=88; break;
                    case 3: key=58; break;
                    default: key=113; break;
                }
                chars[i]=(char)(chars[i]^key);
                i++;
            } while (i<chars.length);
            return new String(chars).intern();
        }

        /**
         * Computed once when the class loads.
         */
        private static String text = decode("");
    }
