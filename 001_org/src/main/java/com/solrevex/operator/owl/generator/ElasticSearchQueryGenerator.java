/*
 * Builds one ElasticSearch bool query in JSON for each answer of each stored BCQ, and returns them
 * as an example set next to the unchanged BCQ list. doWork first groups names and aliases from the
 * optional alias set into shared integer ids. It then takes each BCQ pair, collects its "?"
 * variables and asks the relation store for all answers. Each answer's entity strings go to
 * createRecord, which runs the inner tokenization subprocess through the document source and sink
 * ports and writes one table row. The name map must be complete before any record is built,
 * because createRecord reads it to expand aliases.
 */
package com.solrevex.operator.owl.generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.Literal;
import com.solrevex.operator.owl.RelationStore;
import com.solrevex.operator.owl.StoreBCQList;
import com.solrevex.operator.owl.StorePatternList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Subprocess 0 gets a Document on its "document" source and must return a Document on its
 * "document" sink each time createRecord runs it.
 */
public class ElasticSearchQueryGenerator extends OperatorChain {

	private static final String PARAMETER_QUERY_FIELD = "query_field";

	private static final String PARAMETER_NAME_ATTRIBUTE = "name_attriute";

	private static final String PARAMETER_ALIAS_ATTRIBUTE = "alias_attribute";

	private InputPort bcqListInput = (InputPort) getInputPorts().createPort(
			"BCQs", StoreBCQList.class);

	private InputPort aliasInput = (InputPort) getInputPorts().createPort(
			"aliases");

	private OutputPort esqSetOutput = (OutputPort) getOutputPorts().createPort(
			"ESQs");

	private OutputPort bcqListOutput = (OutputPort) getOutputPorts()
			.createPort("BCQs");

	private final OutputPort innerTextSource = (OutputPort) getSubprocess(0)
			.getInnerSources().createPort("document");

	private final InputPort innerTextSink = getSubprocess(0).getInnerSinks()
			.createPort("document", Document.class);

	public ElasticSearchQueryGenerator(OperatorDescription description) {
		super(description, "Tokenization Processing");
		// doWork reads this port with getDataOrNull, so a missing alias set just leaves the name
		// map empty.
		aliasInput.addPrecondition(new SimplePrecondition(aliasInput,
				new ExampleSetMetaData(), false));
		// The four declared attributes match, in name and type, the table that doWork builds and
		// the row order that createRecord writes.
		getTransformer().addRule(
				new GenerateNewExampleSetMDRule(this.esqSetOutput) {

					@Override
					public MetaData modifyMetaData(ExampleSetMetaData emd) {
						emd.addAttribute(new AttributeMetaData("index",
								Ontology.INTEGER, "id"));
						emd.addAttribute(new AttributeMetaData("query",
								Ontology.NOMINAL));
						emd.addAttribute(new AttributeMetaData("BCQ",
								Ontology.NOMINAL));
						emd.addAttribute(new AttributeMetaData("pattern",
								Ontology.NOMINAL));
						return emd;
					}
				});
		getTransformer().addPassThroughRule(bcqListInput, bcqListOutput);
		getTransformer().addGenerationRule(innerTextSource, Document.class);
		getTransformer().addRule(
				new SubprocessTransformRule(getSubprocess(0)));
	}

	@SuppressWarnings("deprecation")
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_QUERY_FIELD,
				"The name of the field to be search in the composed ElasticSearch JSON query.",
				false, false));
		// The provider lets the two attribute parameters depend on whether the alias port is
		// connected.
		PortProvider provider = new PortProvider() {
			@Override
			public Port getPort() {
				return aliasInput;
			}
		};
		ParameterType type = new ParameterTypeAttribute(
				PARAMETER_NAME_ATTRIBUTE,
				"The name of the attribute storing the names of entities.",
				aliasInput, true, false, Ontology.NOMINAL);
		type.registerDependencyCondition(new PortConnectedCondition(this,
				provider, true, true));
		types.add(type);
		type = new ParameterTypeAttribute(PARAMETER_ALIAS_ATTRIBUTE,
				"The name of the attribute storing the aliases of entities.",
				aliasInput, true, false, Ontology.NOMINAL);
		type.registerDependencyCondition(new PortConnectedCondition(this,
				provider, true, true));
		types.add(type);
		return types;
	}

	@Override
	public void doWork() throws OperatorException {
		// translate alias to id
		Map<String, Integer> nameMap = new TreeMap<String, Integer>();
		ExampleSet aliasSet = aliasInput.getDataOrNull(ExampleSet.class);
		if (aliasSet != null) {
			Attribute nameAttr = aliasSet.getAttributes().get(
					getParameterAsString(PARAMETER_NAME_ATTRIBUTE));
			Attribute aliasAttr = aliasSet.getAttributes().get(
					getParameterAsString(PARAMETER_ALIAS_ATTRIBUTE));
			for (Example example : aliasSet) {
				// Rows with a missing name or alias are skipped, so neither string gets an entry
				// from that row.
				if (Double.isNaN(example.getValue(nameAttr))
						|| Double.isNaN(example.getValue(aliasAttr))) {
					continue;
				}
				String name = example.getNominalValue(nameAttr);
				String alias = example.getNominalValue(aliasAttr);
				Integer id1 = nameMap.get(name);
				Integer id2 = nameMap.get(alias);
				// Example with rows (A,B), (C,D), (B,C): A and B get 0, C and D get 2 (the map
				// size at that point), and then C drops to 0. Ids are not contiguous.
				if (id1 == null && id2 == null) {
					id1 = new Integer(nameMap.size());
					nameMap.put(name, id1);
					nameMap.put(alias, id1);
				} else if (id1 == null) {
					nameMap.put(name, id2);
				} else if (id2 == null) {
					nameMap.put(alias, id1);
				} else if (id1 < id2) {
					nameMap.put(alias, id1);
				} else if (id1 > id2) {
					nameMap.put(name, id2);
				}
			}
			// propagate the smallest id until all linked names share it
			boolean changed = true;
			// Continuing the example, a further pass sets D to 0 from row (C,D), and the next pass
			// changes nothing. Ids only ever decrease and never go below zero, so the loop ends.
			while (changed) {
				changed = false;
				for (Example example : aliasSet) {
					if (Double.isNaN(example.getValue(nameAttr))
							|| Double.isNaN(example.getValue(aliasAttr))) {
						continue;
					}
					String name = example.getNominalValue(nameAttr);
					String alias = example.getNominalValue(aliasAttr);
					Integer id1 = nameMap.get(name);
					Integer id2 = nameMap.get(alias);
					// Both lookups find an entry here, because the first pass stored both strings
					// of every row it did not skip.
					if (id1 < id2) {
						nameMap.put(alias, id1);
						changed = true;
					} else if (id1 > id2) {
						nameMap.put(name, id2);
						changed = true;
					}
				}
			}
		}

		// parameters
		String field = getParameterAsString(PARAMETER_QUERY_FIELD);

		// meta data
		StoreBCQList bcqList = bcqListInput
				.getData(StoreBCQList.class);
		// The pattern list's entity array turns integer ids into entity strings, and its store
		// enumerates answers.
		StorePatternList patternList = bcqList.getPatternList();
		RelationStore store = patternList.getStore();
		Attribute indexAttr = AttributeFactory.createAttribute("index",
				Ontology.INTEGER);
		Attribute queryAttr = AttributeFactory.createAttribute("query",
				Ontology.NOMINAL);
		Attribute bcqAttr = AttributeFactory.createAttribute("BCQ",
				Ontology.NOMINAL);
		Attribute patternAttr = AttributeFactory.createAttribute("pattern",
				Ontology.NOMINAL);
		MemoryExampleTable table = new MemoryExampleTable(new Attribute[] {
				indexAttr, queryAttr, bcqAttr, patternAttr });
		List<Pair<Literal[], Literal[]>> bcqPairList = bcqList.getBCQPairList();
		for (int index = 0; index < bcqPairList.size(); index++) {
			inApplyLoop();
			// BCQ
			Literal[] bcq = bcqPairList.get(index).getSecond();
			Literal[] newBCQ = new Literal[bcq.length];
			for (int i = 0; i < newBCQ.length; i++) {
				newBCQ[i] = bcqList.restore(bcq[i]);
			}
			// Pattern
			Literal[] pattern = bcqPairList.get(index).getFirst();
			Literal[] newPattern = new Literal[pattern.length];
			for (int i = 0; i < newPattern.length; i++) {
				newPattern[i] = bcqList.restore(pattern[i]);
			}
			String newBCQText = Literal.toString(newBCQ);
			String newPatternText = Literal.toString(newPattern);
			// variables
			Set<String> varSet = new TreeSet<String>();
			for (int i = 0; i < bcq.length; i++) {
				String[] args = bcq[i].arguments;
				for (int j = 0; j < args.length; j++) {
					if (args[j].startsWith("?")) {
						varSet.add(args[j]);
					}
				}
			}
			// without variables
			if (varSet.size() == 0) {
				Set<String> nodes = new TreeSet<String>();
				for (int i = 0; i < bcq.length; i++) {
					String[] args = bcq[i].arguments;
					nodes.add(patternList.getEntities()[Integer
							.parseInt(args[0])]);
					if (!bcq[i].predicate.equals(RelationStore.RDF_TYPE)) {
						nodes.add(patternList.getEntities()[Integer
								.parseInt(args[1])]);
					}
				}
				createRecord(table, queryAttr, bcqAttr, patternAttr, nodes,
						index, newBCQText, newPatternText, nameMap, field);
			}
			// with variables
			else {
				String[] vars = varSet.toArray(new String[varSet.size()]);
				// One record is written per answer, and all of them carry the same BCQ index, so
				// several rows can share an index value.
				for (int[] answer : store.computeAllAnswers(bcq, vars)) {
					Set<String> nodes = new TreeSet<String>();
					for (int i = 0; i < bcq.length; i++) {
						String[] args = bcq[i].arguments;
						int realId = getValue(args[0], vars, answer);
						nodes.add(patternList.getEntities()[realId]);
						if (!bcq[i].predicate.equals(RelationStore.RDF_TYPE)) {
							realId = getValue(args[1], vars, answer);
							nodes.add(patternList.getEntities()[realId]);
						}
					}
					// write
					createRecord(table, queryAttr, bcqAttr, patternAttr, nodes,
							index, newBCQText, newPatternText, nameMap, field);
				}
			}
		}

		// deliver
		esqSetOutput.deliver(table.createExampleSet(null, null, indexAttr));
		bcqListOutput.deliver(bcqList);
	}

	/**
	 * Looks up a variable's slot in the answer and otherwise parses the argument as an entity id.
	 * With vars ["?x","?y"] and answer [7,3], "?y" gives 3 and "12" gives 12.
	 */
	private int getValue(String arg, String[] vars, int[] answer) {
		for (int i = 0; i < vars.length; i++) {
			if (arg.equals(vars[i])) {
				return answer[i];
			}
		}
		return Integer.parseInt(arg);
	}

	/**
	 * Runs the tokenization subprocess once per record on the space-joined nodes. The caller's
	 * nodes set is cleared and refilled with the non-empty tokens. Each token becomes one entry of
	 * the "must" array in the bool query, and with no tokens the query is {"bool":{}}.
	 */
	private void createRecord(MemoryExampleTable table, Attribute queryAttr,
			Attribute bcqAttr, Attribute patternAttr, Set<String> nodes,
			int index, String newBCQText, String newPatternText,
			Map<String, Integer> nameMap, String field)
			throws OperatorException {
		// create ESQ
		innerTextSource.deliver(new Document(StringUtils.join(nodes, " ")));
		// The subprocess must run after the document is delivered and before the sink is read,
		// because each call replaces the previous document.
		getSubprocess(0).execute();
		Document outputDoc = innerTextSink
				.getData(Document.class);
		StringBuffer outputBuf = new StringBuffer("{\"bool\":{");
		// nodes
		nodes.clear();
		for (Token token : outputDoc.getTokenSequence()) {
			if (token.getToken().length() > 0) {
				nodes.add(token.getToken());
			}
		}
		boolean first = true;
		for (String node : nodes) {
			if (first) {
				first = false;
				outputBuf.append("\"must\":[");
			} else {
				outputBuf.append(',');
			}
			// A token found in the name map becomes a nested should clause that matches either the
			// token or any other key with the same group id. For group {A,B,C} and token B the
			// phrases come out as B, A, C, with the others in the TreeMap's key order.
			Integer partId = nameMap.get(node);
			if (partId != null) {
				outputBuf.append("{\"bool\":{\"should\":[");
				outputBuf.append("{\"match_phrase\":{\"");
				outputBuf.append(field);
				outputBuf.append("\":\"");
				outputBuf.append(string2Unicode(node));
				outputBuf.append("\"}}");
				// The whole map is scanned for every grouped token, so the cost grows with the map
				// size times the number of tokens.
				for (Map.Entry<String, Integer> entry : nameMap.entrySet()) {
					if (entry.getValue().equals(partId)
							&& !entry.getKey().equals(node)) {
						outputBuf.append(",{\"match_phrase\":{\"");
						outputBuf.append(field);
						outputBuf.append("\":\"");
						outputBuf.append(string2Unicode(entry.getKey()));
						outputBuf.append("\"}}");
					}
				}
				outputBuf.append("]}}");
			} else {
				outputBuf.append("{\"match_phrase\":{\"");
				outputBuf.append(field);
				outputBuf.append("\":\"");
				outputBuf.append(string2Unicode(node));
				outputBuf.append("\"}}");
			}
		}
		if (!first) {
			outputBuf.append(']');
		}
		outputBuf.append("}}");
		// write record
		double[] row = new double[4];
		// The nominal columns store the mapping indices that mapString returns, in the same order
		// as the attribute array given to the table.
		row[0] = index;
		row[1] = queryAttr.getMapping().mapString(outputBuf.toString());
		row[2] = bcqAttr.getMapping().mapString(newBCQText);
		row[3] = patternAttr.getMapping().mapString(newPatternText);
		table.addDataRow(new DoubleArrayDataRow(row));
	}

	private String string2Unicode(String string) {

		StringBuffer unicode = new StringBuffer();

		for (int i = 0; i < string.length(); i++) {

			// 取出每一个字符

			char c = string.charAt(i);

			// 转换为unicode

			unicode.append(String.format("\\u%04x", (int) c));

		}

		return unicode.toString();
	}

}
