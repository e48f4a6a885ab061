/*
 * Supplies the minus operator to the shared SQL expression base, which receives the argument
 * expressions from the constructor.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.SQLExpression;

public class SqlSubtraction extends AbstractSqlExpression {
	public SqlSubtraction(SQLExpression[] arguments) throws KAON2Exception {
		super(arguments);
	}
	
	@Override
	public String getOperator() {
		return "-";
	}
}
