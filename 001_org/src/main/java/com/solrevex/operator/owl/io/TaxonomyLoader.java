/*
 * Reads a taxonomy from a text file in two passes and returns it as a Taxonomy built from the node
 * list. The first pass turns each trimmed line of the form "(name parents children)" into a
 * TaxonomyNode and keeps the raw parents and children text beside it. The second pass resolves
 * that text against the nodes already read, so a line may name nodes that are defined further down
 * the file.
 */
package com.solrevex.operator.owl.io;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.io.AbstractReader;
import com.solrevex.operator.owl.Taxonomy;
import com.solrevex.operator.owl.TaxonomyNode;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.tools.Tools;
import com.solrevex.tools.io.Encoding;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This operator loads a taxonomy from a file.
 * 
 */
public class TaxonomyLoader extends AbstractReader<Taxonomy> {

	private static final String PARAMETER_FILENAME = "taxonomy_file";

	/**
	 * Token that stands for an empty parent or child list; parseNodeList adds nothing for it.
	 */
	private static final String NIL_NODE = "NIL";

	public TaxonomyLoader(OperatorDescription description) {
		super(description,Taxonomy.class);
	}

	@Override
	public Taxonomy read() throws OperatorException {
		List<TaxonomyNode> nodeList = new ArrayList<TaxonomyNode>();
		// Keys are each node's toString(), and parseNodeList looks tokens up here, so a name
		// resolves only if it matches that text exactly.
		Map<String, TaxonomyNode> nodeMap = new HashMap<String, TaxonomyNode>();
		BufferedReader in = null;
		try {
			in = Tools.getReader(getParameterAsFile(PARAMETER_FILENAME),
					 Encoding.getEncoding(this));
			// relPairs and nodeList grow together, so entry i of one belongs to entry i of the
			// other in the second pass.
			List<String[]> relPairs = new ArrayList<String[]>();
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int len = line.length();
				// Lines shorter than three characters or not wrapped in parentheses are skipped
				// silently. The outer parentheses are stripped first, so "(A (B C) NIL)" is parsed
				// as "A (B C) NIL".
				if (len > 2 && line.charAt(0) == '(' && line.charAt(len - 1) == ')') {
					String[] relPair = new String[2];
					TaxonomyNode node = createNode(line.substring(1, len - 1), 
							nodeMap, relPair);
					if (node != null) {
						relPairs.add(relPair);
						nodeList.add(node);
						nodeMap.put(node.toString(), node);
					}
				}
			}
			in.close();
			// Runs only after the whole file is read, so a node can be resolved wherever in the
			// file it was defined.
			for (int i = 0; i < nodeList.size(); i++) {
				parseNodeList(relPairs.get(i)[0], nodeList.get(i).getDirectParents(), nodeMap);
				parseNodeList(relPairs.get(i)[1], nodeList.get(i).getDirectChildren(), nodeMap);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The reader is still closed by the finally block.
			throw new OperatorException(e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return new Taxonomy(nodeList);
	}
	
	/**
	 * Splits the text into three fields separated by whitespace; whitespace inside parentheses
	 * does not end a field. It fills relPair with the second and third fields and returns null if
	 * fewer than three fields are present. For "A (B C) NIL", the first scan stops after A, and
	 * the second runs through "(B C)" because balance is 1 at the inner space. The third takes
	 * "NIL" up to the end.
	 */
	private TaxonomyNode createNode(String line, Map<String, TaxonomyNode> nodeMap, String[] relPair) {
		int k;
		for (k = 0; k < line.length() && Character.isWhitespace(line.charAt(k)); k++);
		if (k >= line.length())
			return null;
		int start = k;
		int balance = 0;
		for (; k < line.length() && 
			   (!Character.isWhitespace(line.charAt(k)) || balance != 0); k++) {
			if (line.charAt(k) == '(')
				balance++;
			else if (line.charAt(k) == ')')
				balance--;
		}
		if (k >= line.length())
			return null;
		String nodeName = line.substring(start, k);
		for (; k < line.length() && Character.isWhitespace(line.charAt(k)); k++);
		if (k >= line.length())
			return null;
		start = k;
		balance = 0;
		for (; k < line.length() && 
			   (!Character.isWhitespace(line.charAt(k)) || balance != 0); k++) {
			if (line.charAt(k) == '(')
				balance++;
			else if (line.charAt(k) == ')')
				balance--;
		}
		if (k >= line.length())
			return null;
		String parentNames = line.substring(start, k);
		for (; k < line.length() && Character.isWhitespace(line.charAt(k)); k++);
		if (k >= line.length())
			return null;
		start = k;
		balance = 0;
		for (; k < line.length() && 
			   (!Character.isWhitespace(line.charAt(k)) || balance != 0); k++) {
			if (line.charAt(k) == '(')
				balance++;
			else if (line.charAt(k) == ')')
				balance--;
		}
		String childNames = line.substring(start, k);
		TaxonomyNode node = parseNodeName(nodeName);
		relPair[0] = parentNames;
		relPair[1] = childNames;
		
		return node;
	}
	
	/**
	 * A parenthesized name such as "(X Y)" becomes one node with the resources X and Y, split on
	 * single whitespace characters; any other name becomes a node with one resource.
	 */
	private TaxonomyNode parseNodeName(String nodeName) {
		if (nodeName.length() > 2 && nodeName.charAt(0) == '(') {
			String[] resources = nodeName.substring(1, nodeName.length() - 1).split("\\s");
			return new TaxonomyNode(resources);
		}
		else {
			String[] resources = new String[] { nodeName };
			return new TaxonomyNode(resources);
		}
	}
	
	/**
	 * Appends the nodes named in a field to the given list. Only a parenthesized list adds
	 * anything: "(B C)" is tokenized with the same parenthesis balance as createNode, and B and C
	 * are looked up. Names that are not found are logged as errors and skipped, and a bare name
	 * other than NIL adds nothing.
	 */
	private void parseNodeList(String names, 
			                   List<TaxonomyNode> nodes,
			                   Map<String, TaxonomyNode> nodeMap) {
		if (names.equals(NIL_NODE))
			return;
		if (names.length() > 2 && names.charAt(0) == '(') {
			names = names.substring(1, names.length() - 1);
			for (int k = 0; k < names.length(); ) {
				while (k < names.length() && Character.isWhitespace(names.charAt(k)))
					k++;
				if (k >= names.length())
					return;
				int start = k;
				int balance = 0;
				for (; k < names.length() && 
				       (!Character.isWhitespace(names.charAt(k)) || balance != 0); k++) {
					if (names.charAt(k) == '(')
						balance++;
					else if (names.charAt(k) == ')')
						balance--;
				}
				String nodeName = names.substring(start, k);
				TaxonomyNode node = nodeMap.get(nodeName);
				if (node != null)
					nodes.add(node);
				else
					getLog().logError(nodeName + " cannot be found in the taxonomy!");
			}
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Adds the file parameter plus the encoding parameters that Encoding.getEncoding consults
		// in read.
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeFile(PARAMETER_FILENAME, 
				"The name of the file from which the taxonomy will be read.", 
				null, false));
		types.addAll(Encoding.getParameterTypes(this));
		return types;
	}
	
}
