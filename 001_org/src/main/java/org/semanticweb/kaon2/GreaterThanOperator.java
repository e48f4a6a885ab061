/*
 * SQL expression for a greater-than comparison: it passes its sub-expressions to
 * SQLExpressionQuery and supplies ">" as the operator text.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.SQLExpression;

public class GreaterThanOperator extends SQLExpressionQuery {

    public GreaterThanOperator(SQLExpression[] subExpressions) throws KAON2Exception {
        super(subExpressions);
    }

    @Override
    public String getOperator() {
        return ">";
    }

}
