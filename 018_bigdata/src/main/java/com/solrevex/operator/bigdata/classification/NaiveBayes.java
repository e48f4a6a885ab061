/*
 * Extends Operator with two JDBC Connection fields, two PreparedStatement fields and a fixed loop
 * count of five, alongside a doWork override and a processUrl method that receives a ResultSet.
 */
package com.solrevex.operator.bigdata.classification;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class NaiveBayes extends Operator {

	public NaiveBayes(OperatorDescription description) {
		super(description);
	}

	Connection con2=null;
	PreparedStatement stmt2=null;
	PreparedStatement stmtMarkProblem=null;
	Connection con3=null;

	final int NUMBER_OF_LOOPS = 5;

	@Override
	public void doWork() throws OperatorException
	{
	}

	public void processUrl(ResultSet rs)
	{

	}
}
