/*
 * Renders as the SQL select-list wildcard "*" whatever sub-expressions are passed in, and these
 * only go to the superclass.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.SQLExpression;

/**
 * This class represents SQL <code>SELECT *</code> expression.
 */
public class SelectAllExpression extends AbstractSqlExpression {

    //////////////////////////////////////  Fields and Constructors  ////////////////////////////////////
        
    public SelectAllExpression(SQLExpression[] expressions) throws KAON2Exception {
        super(expressions);
    }

    //////////////////////////////////////  Public Methods  ////////////////////////////////////

    @Override
    public String toSqlString() { return "*"; }

}
