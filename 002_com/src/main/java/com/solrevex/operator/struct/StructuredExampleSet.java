/*
 * Pairs an example set with a Structures object. Every ExampleSet method except a few is forwarded
 * to the wrapped set, so callers see that set's data, statistics and files. The structures are
 * held only here, reachable through the getter and setter. Only the constructor, setStructures and
 * clone carry the structures along; copy and the write methods act on the inner set alone.
 */
package com.solrevex.operator.struct;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.example.table.struct.Structures;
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
 * This class is only to remember the structure assigned with the example set and to
 * make it possible to store an example set and its structure.
 * 
 */
public class StructuredExampleSet implements ExampleSet {

	/**
	 * Raw Structures type, so nothing ties the element type of the structures to the examples.
	 */
	protected Structures structures;
	/**
	 * Target of every forwarding method below; it must be non-null before any of them is called.
	 */
	protected ExampleSet exampleSet;
	
	/** An automatically generated id for the serializable object */
	private static final long serialVersionUID = -3355087590878225969L;

	/**
	 * Keeps both references as given; neither is copied.
	 */
	public StructuredExampleSet(ExampleSet sourceExampleSet, Structures struct) {
		this.exampleSet = sourceExampleSet;
		this.structures = struct;
	}

	public Structures getStructures() {
		return structures;
	}

	public void setStructures(Structures structures) {
		this.structures = structures;
	}
	
	/**
	 * Clones only the example set. The clone shares the same structures object, so a change to one
	 * wrapper's structures is seen by the other.
	 */
	public Object clone() {
		ExampleSet exampleSet = (ExampleSet) this.exampleSet.clone();
		StructuredExampleSet clone = new StructuredExampleSet(exampleSet,structures);
		return clone;
	}

	/**
	 * Returns the inner set's copy, not a wrapper, so the structures are not part of the result.
	 */
	public IOObject copy() {
		return exampleSet.copy();
	}

	/**
	 * The argument is compared by the inner set as is. Whether a wrapper equals another wrapper
	 * depends on the inner set's equals.
	 */
	public boolean equals(Object obj) {
		return exampleSet.equals(obj);
	}

	public List getActions() {
		return exampleSet.getActions();
	}

	public Attributes getAttributes() {
		return exampleSet.getAttributes();
	}

	public Example getExample(int index) {
		return exampleSet.getExample(index);
	}

	public Example getExampleFromId(double id) {
		return exampleSet.getExampleFromId(id);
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

	public double getStatistics(Attribute attribute, String statisticsName, String statisticsParameter) {
		return exampleSet.getStatistics(attribute, statisticsName, statisticsParameter);
	}

	public double getStatistics(Attribute attribute, String statisticName) {
		return exampleSet.getStatistics(attribute, statisticName);
	}

	/**
	 * Delegates like equals, so equal results and matching hash codes come from the same inner
	 * set.
	 */
	public int hashCode() {
		return exampleSet.hashCode();
	}

	public Iterator<Example> iterator() {
		return exampleSet.iterator();
	}

	public void recalculateAllAttributeStatistics() {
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

	/**
	 * Writes only the inner set; the structures are not written by this method or the file writers
	 * below.
	 */
	public void write(OutputStream out) throws IOException {
		exampleSet.write(out);
	}

	public void writeAttributeFile(File attributeFile, File dataFile, Charset encoding) throws IOException {
		exampleSet.writeAttributeFile(attributeFile, dataFile, encoding);
	}

	public void writeDataFile(File dataFile, int samplingNumber, boolean only2ndFile, boolean checkNominals, boolean isCached, Charset encoding)
			throws IOException {
		exampleSet.writeDataFile(dataFile, samplingNumber, only2ndFile, checkNominals, isCached, encoding);
	}

	public void writeSparseAttributeFile(File attributeFile, File dataFile, int dataFileFormat, Charset encoding) throws IOException {
		exampleSet.writeSparseAttributeFile(attributeFile, dataFile, dataFileFormat, encoding);
	}

	public void writeSparseDataFile(File dataFile, int dataFileFormat, int format, boolean sparseZeros, boolean checkNominals, boolean isCached, Charset encoding)
			throws IOException {
		exampleSet.writeSparseDataFile(dataFile, dataFileFormat, format, sparseZeros, checkNominals, isCached, encoding);
	}

	/**
	 * Answers null without consulting the inner set.
	 */
	public int[] getExampleIndicesFromId(double id) {
		return null;
	}

	/**
	 * Appends nothing, so operators applied to the wrapper leave no history here.
	 */
	@Override
	public void appendOperatorToHistory(Operator parent, OutputPort outputPort) {
		// do nothing
		
	}

	/**
	 * No history is tracked, so callers get null rather than an empty list.
	 */
	@Override
	public List<ProcessingStep> getProcessingHistory() {
		return null;
	}

	public Annotations getAnnotations() {
		return null;
	}
	
	
	
}
