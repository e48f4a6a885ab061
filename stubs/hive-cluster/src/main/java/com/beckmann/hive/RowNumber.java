// Stand-in for the Hive function jar "hive-beckmann-functions" (served by no registry): row_number(...) gives
// 1, 2, 3 ... for the rows each task reads; its arguments only tie it to the rows.
package com.beckmann.hive;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.LongWritable;

@UDFType(deterministic = false, stateful = true)
public class RowNumber extends GenericUDF {

	private final LongWritable result = new LongWritable();
	private long counter;

	@Override
	public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
		return PrimitiveObjectInspectorFactory.writableLongObjectInspector;
	}

	@Override
	public Object evaluate(DeferredObject[] arguments) throws HiveException {
		result.set(++counter);
		return result;
	}

	@Override
	public String getDisplayString(String[] children) {
		return getClass().getSimpleName().toLowerCase() + "(" + String.join(",", children) + ")";
	}
}
