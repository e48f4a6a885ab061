// Stand-in for the Hive function jar "hive-beckmann-functions" (served by no registry): sequence(...) counts the
// rows each task reads, 1, 2, 3 ..., like row_number.
package com.beckmann.hive;

import org.apache.hadoop.hive.ql.udf.UDFType;

@UDFType(deterministic = false, stateful = true)
public class Sequence extends RowNumber {
}
