/*
 * Pairs an example set with a collection of structures so both travel together as one ExampleSet.
 * Nearly every ExampleSet method delegates straight to the wrapped set, and the structures are
 * reached only through getStructures and setStructures. clone clones the wrapped set but keeps the
 * same structures object, while copy returns a copy of the wrapped set alone, without structures.
 */
package com.solrevex.example.table.struct;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.ProcessingStep;
import com.solrevex.tools.LoggingHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

/**
 * This class holds an example set together with the structures for each example
 */
public class StructuredExampleSet implements ExampleSet  {

	/**
	 * Holding the structures
	 */
	protected Structures<?> structures;
	/**
	 * Encapsulated ExampleSet
	 * @see com.solrevex.example.ExampleSet
	 */
	protected ExampleSet exampleSet;
	
	private static final long serialVersionUID = -3355087590878225969L;

	
	/**
	 * Constructor to create a new StructuredExampleSet out of an example set and corresponding structures
	 */
	public StructuredExampleSet(ExampleSet exampleSet, Structures<?> structures) {
		// Neither argument is checked; a null example set makes every delegating method throw
		// NullPointerException.
		this.exampleSet = exampleSet;
		this.structures = structures;
	}

	/**
	 * This method returns the structures
	 * @return structures
	 */
	public Structures<?> getStructures() {
		return structures;
	}

	/**
	 * This method sets the structures
	 */
	public void setStructures(Structures<?> structures) {
		this.structures = structures;
	}
	
	public Object clone() {
		// Only the example set is cloned; original and clone share one structures object, so a
		// structure stored through either is visible in both. Structures are found by example id,
		// so lookups from the clone depend on its examples keeping the same ids.
		return new StructuredExampleSet((ExampleSet)exampleSet.clone(), structures);	
	}

	//the following are just wrappers for the example set
	public IOObject copy() {
		// The result is whatever the wrapped set's copy returns, so the structures are not part of
		// it.
		return exampleSet.copy();
	}

	public boolean equals(Object o) {
		// Equality is decided by the wrapped set against o, and hashCode likewise comes from the
		// wrapped set; the structures take no part in either.
		return exampleSet.equals(o);
	}

	public List<?> getActions() {
		return exampleSet.getActions();
	}

	public Attributes getAttributes() {
		return exampleSet.getAttributes();
	}

	public Example getExample(int index) {
		return exampleSet.getExample(index);
	}

	public Example getExampleFromId(double value) {
		return exampleSet.getExampleFromId(value);
	}

	
	public int[] getExampleIndicesFromId(double value) {
		// Unlike its neighbours this does not delegate, so callers get null for every id.
		return null;
	}
	
	
	public ExampleTable getExampleTable() {
		return exampleSet.getExampleTable();
	}

	public LoggingHandler getLog() {
		return exampleSet.getLog();
	}

	public String getName() {
		return exampleSet.getName();
	}

	public Icon getResultIcon() {
		return exampleSet.getResultIcon();
	}

	public String getSource() {
		return exampleSet.getSource();
	}

	public double getStatistics(Attribute attribute, String statisticsName,
			String statisticsParameter) {
		return exampleSet.getStatistics(attribute, statisticsName, statisticsParameter);
	}

	public double getStatistics(Attribute attribute, String statisticsName) {
		return exampleSet.getStatistics(attribute, statisticsName);
	}

	public int hashCode() {
		return exampleSet.hashCode();
	}

	public Iterator<Example> iterator() {
		// Iteration, size and getExample all come from the wrapped set, so a caller walking the
		// examples must fetch each example's structure separately, for instance with
		// Structures.getStructureFor.
		return exampleSet.iterator();
	}

	public void recalculateAllAttributeStatistics() {
		// Statistics are recalculated on the wrapped set only; the structures are left untouched.
		exampleSet.recalculateAllAttributeStatistics();
	}

	public void recalculateAttributeStatistics(Attribute attribute) {
		exampleSet.recalculateAttributeStatistics(attribute);
	}

	public void remapIds() {
		exampleSet.remapIds();
	}

	public void setLoggingHandler(LoggingHandler loggingHandler) {
		exampleSet.setLoggingHandler(loggingHandler);
	}

	public void setSource(String sourceName) {
		exampleSet.setSource(sourceName);
	}

	public int size() {
		return exampleSet.size();
	}

	public String toResultString() {
		return exampleSet.toResultString();
	}

	public void write(OutputStream out) throws IOException {
		exampleSet.write(out);
	}

	public void writeAttributeFile(File attFile, File dataFile, Charset encoding) throws IOException {
		exampleSet.writeAttributeFile(attFile, dataFile,encoding);
	}

	public void writeDataFile(File dataFile, int fractionDigits,
			boolean quoteNominal, boolean zipped, boolean append,
			Charset encoding) throws IOException {
		exampleSet.writeDataFile(dataFile, fractionDigits, quoteNominal, zipped, append, encoding);
	}

	public void writeSparseAttributeFile(File attFile, File dataFile,
			int fileFormat, Charset encoding) throws IOException {
		exampleSet.writeSparseAttributeFile(attFile, dataFile, fileFormat, encoding);
	}

	public void writeSparseDataFile(File dataFile, int format,
			int fractionDigits, boolean quoteNominal, boolean zipped,
			boolean append, Charset encoding) throws IOException {
		exampleSet.writeSparseDataFile(dataFile, format, fractionDigits, quoteNominal, zipped, append, encoding);
	}

	public void appendOperatorToHistory(Operator operator, OutputPort port) {
		// The history is kept on the wrapped set, so it is the same list getProcessingHistory
		// returns.
		exampleSet.appendOperatorToHistory(operator, port);
		
	}

	public List<ProcessingStep> getProcessingHistory() {
		return exampleSet.getProcessingHistory();
	}

	public Annotations getAnnotations() {
		// Returns null rather than the wrapped set's annotations.
		return null;
	}

	
}
