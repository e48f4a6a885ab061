/*
 * Adapts an SQLExpression to ConditionExpression by passing writing, type and identity through to
 * it.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.DatabaseSpecifics;
import org.semanticweb.kaon2.extensionapi.jdbc.SQLExpression;

public class WrappedSQLExpression implements ConditionExpression {
	public final SQLExpression expression;

	public WrappedSQLExpression(SQLExpression expression){
		this.expression = expression;
	}
	
	/**
	 * writeTo and writeExpression produce identical output, since both forward to the wrapped
	 * expression.
	 */
	public void writeTo(StringBuffer buffer,DatabaseSpecifics specifics) throws KAON2Exception {
		this.expression.writeExpression(buffer,specifics);
	}

	public int getType(){
		return this.expression.getType();
	}

	public void writeExpression(StringBuffer buffer,DatabaseSpecifics specifics) throws KAON2Exception {
		this.expression.writeExpression(buffer,specifics);
	}

	/**
	 * Returns false unconditionally, so this condition is never treated as trivially true.
	 */
	public boolean isTautology(){
		return false;
	}

	@Override
	public int hashCode(){
		return this.expression.hashCode();
	}

	@Override
	public boolean equals(Object object){
		if(this==object){
			return true;
		}
		if(!(object instanceof WrappedSQLExpression)){
			return false;
		}
		WrappedSQLExpression that=(WrappedSQLExpression)object;
		return this.expression.equals(that.expression);
	}
}
