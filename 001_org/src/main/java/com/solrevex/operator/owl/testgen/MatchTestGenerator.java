/*
 * Generates test cases for ontology matches by reasoning over converted OWL axioms with KAON2.
 * doWork adds "_neg" classes equivalent to the complements of testable and matched classes. One
 * reasoner checks consistency and collects the instances of each testable class and its negation.
 * A second reasoner collects, per match row, the individuals that the relation pairs with a class
 * expression and queues a TestCaseComputer task for each pairing. The tasks run on a thread pool,
 * and their results feed the denials and testcases outputs.
 */
package com.solrevex.operator.owl.testgen;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.MappedExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.IntArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.owl.OWL2KAON;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.DefaultOntologyResolver;
import org.semanticweb.kaon2.api.KAON2Connection;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyRange;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.reasoner.Query;
import org.semanticweb.kaon2.api.reasoner.Reasoner;
import org.semanticweb.owlapi.model.OWLAxiom;

public class MatchTestGenerator extends Operator {
	
	private static final String PARAMETER_TESTABLE_ATTRIBUTE = "testable_attribute";
	
	private static final String PARAMETER_NUM_OF_CORES = "number_of_cores";
	
	private static final String PARAMETER_IGNORE_DATA_RANGE = "ignore_data_property_range";
	
	private InputPort matchesInput = getInputPorts().createPort("matches", ExampleSet.class);
	
	private InputPort testablesInput = getInputPorts().createPort("testables", ExampleSet.class);
	
	private InputPort axiomsInput = getInputPorts().createPort("axioms input", OWLAxiomList.class);
	
	/**
	 * Delivers the match rows that some task flagged, as a view over the matches set.
	 */
	private OutputPort denialsOutput = getOutputPorts().createPort("denials");
	
	private OutputPort testcasesOutput = getOutputPorts().createPort("testcases");
	
	private OutputPort originalOutput = getOutputPorts().createPort("original");
	
	public MatchTestGenerator(OperatorDescription description) {
		super(description);
		// The three match attributes must be nominal; doWork reads them by these exact names.
		matchesInput.addPrecondition(
				new ExampleSetPrecondition(matchesInput, 
				new String[] { "class1", "class2", "relation" }, 
				com.solrevex.tools.Ontology.NOMINAL, new String[0]));
		// Denials are declared a subset of the matches, since they are delivered as a mapped view
		// of that set.
		getTransformer().addRule(
				new ExampleSetPassThroughRule(matchesInput, denialsOutput, SetRelation.SUBSET));
		getTransformer().addPassThroughRule(matchesInput, originalOutput);
		// The testcases metadata lists the same four attributes, in the same order, that doWork
		// builds into its table.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(testcasesOutput) {		
			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
				metaData.addAttribute(new AttributeMetaData("class", com.solrevex.tools.Ontology.NOMINAL));
				metaData.addAttribute(new AttributeMetaData("individual", com.solrevex.tools.Ontology.NOMINAL));
				metaData.addAttribute(new AttributeMetaData("yes_denials", com.solrevex.tools.Ontology.INTEGER));
				metaData.addAttribute(new AttributeMetaData("no_denials", com.solrevex.tools.Ontology.INTEGER));
				return metaData;
			}
		});
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeAttribute(PARAMETER_TESTABLE_ATTRIBUTE, 
				"The name of the attribute storing the URI strings of testable classes.", 
				testablesInput, false, false, new int[] { com.solrevex.tools.Ontology.NOMINAL }));
		types.add(new ParameterTypeBoolean(PARAMETER_IGNORE_DATA_RANGE, 
				"Indicates whether to ignore all data property range axioms.", false, true));
		// Limited to 1 to 16 with a default of 4; this becomes the core size of the task pool.
		types.add(new ParameterTypeInt(PARAMETER_NUM_OF_CORES, "The number of CPU cores.", 1, 16, 4, true));
		return types;
	}
	
	@SuppressWarnings("deprecation")
	public void doWork() throws OperatorException {
		ExampleSet matchSet = matchesInput.getData(ExampleSet.class);
		Attribute attrClass1 = matchSet.getAttributes().get("class1");
		Attribute attrClass2 = matchSet.getAttributes().get("class2");
		Attribute attrRelation = matchSet.getAttributes().get("relation");
		
		OWLAxiomList axiomList = axiomsInput.getData(OWLAxiomList.class);
		Set<Axiom> axioms = new HashSet<Axiom>();
		Set<OWLAxiom> extraAxioms = new HashSet<OWLAxiom>();
		// Converted axioms collect in axioms; those the conversion leaves in extraAxioms are only
		// printed below and take no part in reasoning.
		for (OWLAxiom axiom : axiomList.getAxioms()) {
			OWL2KAON.getWeakenedKAON2Axioms(axiom, axioms, extraAxioms);
		}
		for (OWLAxiom axiom : extraAxioms)
			System.out.printf("Cannot handle %s.%n", axiomList.getRenderer().render(axiom));
		
		// Removal happens before basicAxioms is copied, so both reasoners see the reduced set.
		if (getParameterAsBoolean(PARAMETER_IGNORE_DATA_RANGE)) {
			Iterator<Axiom> iterator = axioms.iterator();
			while (iterator.hasNext()) {
				if (iterator.next() instanceof DataPropertyRange)
					iterator.remove();
			}
		}
		// The snapshot is taken before the match negations are added. As a result, the first
		// reasoner sees only the testable negations and the second only the match negations.
		Set<Axiom> basicAxioms = new HashSet<Axiom>(axioms);
		
		// "=" adds a "_neg" class for both sides, "<" only for class2 and ">" only for class1.
		// These are the negated classes the second reasoner is queried for later.
		for (Example example : matchSet) {
			String relation = example.getNominalValue(attrRelation);
			if (relation.startsWith("=")) {
				String uri = example.getNominalValue(attrClass1);
				OWLClass cls = KAON2Manager.factory().owlClass(uri);
				OWLClass neg = KAON2Manager.factory().owlClass(uri + "_neg");
				Axiom ax = KAON2Manager.factory().equivalentClasses(
						KAON2Manager.factory().objectNot(cls), neg);
				axioms.add(ax);
				
				uri = example.getNominalValue(attrClass2);
				cls = KAON2Manager.factory().owlClass(uri);
				neg = KAON2Manager.factory().owlClass(uri + "_neg");
				ax = KAON2Manager.factory().equivalentClasses(
						KAON2Manager.factory().objectNot(cls), neg);
				axioms.add(ax);
			}
			else if (relation.startsWith("<")) {
				String uri = example.getNominalValue(attrClass2);
				OWLClass cls = KAON2Manager.factory().owlClass(uri);
				OWLClass neg = KAON2Manager.factory().owlClass(uri + "_neg");
				Axiom ax = KAON2Manager.factory().equivalentClasses(
						KAON2Manager.factory().objectNot(cls), neg);
				axioms.add(ax);
			}
			else if (relation.startsWith(">")) {
				String uri = example.getNominalValue(attrClass1);
				OWLClass cls = KAON2Manager.factory().owlClass(uri);
				OWLClass neg = KAON2Manager.factory().owlClass(uri + "_neg");
				Axiom ax = KAON2Manager.factory().equivalentClasses(
						KAON2Manager.factory().objectNot(cls), neg);
				axioms.add(ax);
			}
		}
		
		ExampleSet testableSet = testablesInput.getData(ExampleSet.class);
		Attribute attrTestable = testableSet.getAttributes().get(getParameterAsString(PARAMETER_TESTABLE_ATTRIBUTE));
		// Holds the testable classes followed by their negations. With 3 testables, slots 0 to 2
		// hold the classes and slots 3 to 5 their "_neg" classes. individualSets uses the same
		// indices.
		OWLClass[] testables = new OWLClass[testableSet.size() + testableSet.size()];
		Individual[][] individualSets = new Individual[testables.length][];
		for (int i = 0; i < testableSet.size(); i++) {
			String uri = testableSet.getExample(i).getNominalValue(attrTestable);
			testables[i] = KAON2Manager.factory().owlClass(uri);
			testables[i + testableSet.size()] = KAON2Manager.factory().owlClass(uri + "_neg");
			basicAxioms.add(KAON2Manager.factory().equivalentClasses(
					KAON2Manager.factory().objectNot(testables[i]), 
					testables[i + testableSet.size()]));
		}
		
		List<Callable<Map<SimpleTestCase, Integer>>> tasks = new ArrayList<Callable<Map<SimpleTestCase, Integer>>>();
		
		try {
			KAON2Connection connection = KAON2Manager.newConnection();
	        DefaultOntologyResolver resolver = new DefaultOntologyResolver();
	        resolver.registerReplacement("http://localhost/NewOntology","file:ontology.xml");
	        connection.setOntologyResolver(resolver);
	        Ontology kaon2Onto = connection.createOntology("http://localhost/NewOntology", new HashMap<String, Object>());
	        kaon2Onto.setDuplicateAxiomsThrowException(false);
	        kaon2Onto.addAxioms(basicAxioms);
	        Reasoner reasoner = kaon2Onto.createReasoner();
	        // The OperatorException thrown here is rethrown unchanged by the first catch below
	        // rather than wrapped.
	        if (!reasoner.isSatisfiable()) {
				reasoner.dispose();
				connection.close();
				throw new OperatorException("The input ontology is inconsistent.");
			}
			
			try {
			// Distinct instances of each testable class and of each negation are gathered once
			// here. The same arrays are then shared by every task.
			for (int i = 0; i < testables.length; i++) {
				checkForStop();
				System.out.print("Computing instances for " + testables[i] + "...");
				Query query = reasoner.createQuery(testables[i]);
				query.setDistinct(true);
				query.open();
				List<Individual> indList = new ArrayList<Individual>();
				individualSets[i] = new Individual[query.getNumberOfTuples()];
				while (!query.afterLast()) {
					indList.add((Individual) query.tupleBuffer()[0]);
					query.next();
				}
				query.close();
				individualSets[i] = indList.toArray(new Individual[indList.size()]);
				System.out.println("got " + individualSets[i].length + " instances.");
			}
			} finally {
			reasoner.dispose();
			connection.close();
			}
			
			// The second ontology is loaded from axioms, which carries the match negations added
			// above.
			connection = KAON2Manager.newConnection();
			connection.setOntologyResolver(resolver);
			kaon2Onto = connection.createOntology("http://localhost/NewOntology", new HashMap<String, Object>());
			kaon2Onto.setDuplicateAxiomsThrowException(false);
			kaon2Onto.addAxioms(axioms);
			reasoner = kaon2Onto.createReasoner();
			try {
			// The match row index i is passed to each task; entries returned under
			// SimpleTestCase.DUMMY carry such an index back for the denials output.
			for (int i = 0; i < matchSet.size(); i++) {
				checkForStop();
				System.out.print("Generating tasks for matching " + (i + 1) + "...");
				String class1 = matchSet.getExample(i).getNominalValue(attrClass1);
				String class2 = matchSet.getExample(i).getNominalValue(attrClass2);
				String relation = matchSet.getExample(i).getNominalValue(attrRelation);
				OWLClass cls1 = KAON2Manager.factory().owlClass(class1);
				OWLClass cls2 = KAON2Manager.factory().owlClass(class2);
				OWLClass negc1 = KAON2Manager.factory().owlClass(class1 + "_neg");
				OWLClass negc2 = KAON2Manager.factory().owlClass(class2 + "_neg");
				// For a negative pair, the instances of class1 are paired with not class2 and the
				// instances of class2 with not class1.
				if (relation.startsWith("!")) { // negative pair
					Query query = reasoner.createQuery(cls1);
					query.setDistinct(true);
					query.open();
					List<Individual> indList = new ArrayList<Individual>();
					while (!query.afterLast()) {			
						indList.add((Individual) query.tupleBuffer()[0]);
						query.next();
					}
					query.close();
					if (indList.size() > 0)
						tasks.add(new TestCaseComputer(axioms, KAON2Manager.factory().objectNot(cls2), 
								indList.toArray(new Individual[indList.size()]), testables, individualSets, i));
					
					query = reasoner.createQuery(cls2);
					query.setDistinct(true);
					query.open();
					indList = new ArrayList<Individual>();
					while (!query.afterLast()) {			
						indList.add((Individual) query.tupleBuffer()[0]);
						query.next();
					}
					query.close();
					if (indList.size() > 0)
						tasks.add(new TestCaseComputer(axioms, KAON2Manager.factory().objectNot(cls1), 
								indList.toArray(new Individual[indList.size()]), testables, individualSets, i));
				}
				else {
					// Runs for every relation except "<". The instances of class1_neg are paired
					// with not class2, and the instances of class2 with class1.
					if (!relation.startsWith("<")) {
						Query query = reasoner.createQuery(negc1);
						query.setDistinct(true);
						query.open();
						List<Individual> indList = new ArrayList<Individual>();
						while (!query.afterLast()) {			
							indList.add((Individual) query.tupleBuffer()[0]);
							query.next();
						}
						query.close();
						if (indList.size() > 0)
							tasks.add(new TestCaseComputer(axioms, KAON2Manager.factory().objectNot(cls2), 
									indList.toArray(new Individual[indList.size()]), testables, individualSets, i));
						
						query = reasoner.createQuery(cls2);
						query.setDistinct(true);
						query.open();
						indList = new ArrayList<Individual>();
						while (!query.afterLast()) {			
							indList.add((Individual) query.tupleBuffer()[0]);
							query.next();
						}
						query.close();
						if (indList.size() > 0)
							tasks.add(new TestCaseComputer(axioms, cls1, 
									indList.toArray(new Individual[indList.size()]), testables, individualSets, i));
					}
					// Runs for every relation except ">", so "=" gets both blocks. The instances
					// of class1 are paired with class2, and the instances of class2_neg with not
					// class1. A task is queued only when its individual list is non-empty.
					if (!relation.startsWith(">")) {
						Query query = reasoner.createQuery(cls1);
						query.setDistinct(true);
						query.open();
						List<Individual> indList = new ArrayList<Individual>();
						while (!query.afterLast()) {			
							indList.add((Individual) query.tupleBuffer()[0]);
							query.next();
						}
						query.close();
						if (indList.size() > 0)
							tasks.add(new TestCaseComputer(axioms, cls2, 
									indList.toArray(new Individual[indList.size()]), testables, individualSets, i));
						
						query = reasoner.createQuery(negc2);
						query.setDistinct(true);
						query.open();
						indList = new ArrayList<Individual>();
						while (!query.afterLast()) {			
							indList.add((Individual) query.tupleBuffer()[0]);
							query.next();
						}
						query.close();
						if (indList.size() > 0)
							tasks.add(new TestCaseComputer(axioms, KAON2Manager.factory().objectNot(cls1), 
									indList.toArray(new Individual[indList.size()]), testables, individualSets, i));
					}
				}
				System.out.println("totally " + tasks.size() + " tasks.");
			}
			
			} finally {
			reasoner.dispose();
			connection.close();
			}
		} 
		catch (OperatorException e) {
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new OperatorException(e.getMessage());
		}
		
		// The queue is unbounded, so the pool never grows past its core size, and at most
		// number_of_cores tasks run at once.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(getParameterAsInt(PARAMETER_NUM_OF_CORES),
				Integer.MAX_VALUE, 1, TimeUnit.DAYS, new LinkedBlockingQueue<Runnable>());
		List<Future<Map<SimpleTestCase, Integer>>> futures;
		try {
			// invokeAll blocks until every task has finished or failed; an interrupt while waiting
			// stops the process.
			futures = executor.invokeAll(tasks);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
			executor.shutdown();
			throw new ProcessStoppedException(this);
		}
		executor.shutdown();
		
		// A sorted set, so the denial rows come out in ascending order and once each. For example,
		// reported indices 4, 1 and 4 give the mapping [1, 4].
		Set<Integer> denialIndices = new TreeSet<Integer>();
		Map<SimpleTestCase, int[]> testcaseMap = new TreeMap<SimpleTestCase, int[]>();
		for (Future<Map<SimpleTestCase, Integer>> future : futures) {
			Map<SimpleTestCase, Integer> map = null;
			try {
				// An interrupted task is printed and its results are dropped; a failed task fails
				// the operator.
				map = future.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				throw new OperatorException(e.getCause().toString());
			}
			if (map != null) {
				for (Map.Entry<SimpleTestCase, Integer> entry : map.entrySet()) {
					// DUMMY is matched by identity, and its value is a row index into matchSet
					// rather than a count.
					if (entry.getKey() == SimpleTestCase.DUMMY) {
						denialIndices.add(entry.getValue());
						continue;
					}
					// The flag is cleared before the lookup, so results differing only in it share
					// one key. For example, three results for the same class and individual, two
					// of them negative, yield yes_denials 1 and no_denials 2.
					int addIndex = entry.getKey().isNegative() ? 1 : 0;
					entry.getKey().setNegative(false);
					int[] data = testcaseMap.get(entry.getKey());
					if (data == null) {
						data = new int[2];
						testcaseMap.put(entry.getKey(), data);
					}
					data[addIndex]++;
				}
			}
		}
		int[] mapping = new int[denialIndices.size()];
		int count = 0;
		for (int index : denialIndices)
			mapping[count++] = index;
		denialsOutput.deliver(new MappedExampleSet(matchSet, mapping));
		originalOutput.deliver(matchSet);

		Attribute attrClass = AttributeFactory.createAttribute("class", com.solrevex.tools.Ontology.NOMINAL);
		Attribute attrIndividual = AttributeFactory.createAttribute("individual", com.solrevex.tools.Ontology.NOMINAL);
		Attribute attrYesDenials = AttributeFactory.createAttribute("yes_denials", com.solrevex.tools.Ontology.INTEGER);
		Attribute attrNoDenials = AttributeFactory.createAttribute("no_denials", com.solrevex.tools.Ontology.INTEGER);
		MemoryExampleTable table = new MemoryExampleTable(new Attribute[] {
				attrClass, attrIndividual, attrYesDenials, attrNoDenials });
		
		// Rows follow the TreeMap order of the test cases. The class name and individual are
		// stored as indices in each nominal attribute's mapping.
		for (Map.Entry<SimpleTestCase, int[]> entry : testcaseMap.entrySet()) {
			int[] row = new int[4];
			row[0] = attrClass.getMapping().mapString(entry.getKey().getClassName());
			row[1] = attrIndividual.getMapping().mapString(entry.getKey().getIndividual());
			row[2] = entry.getValue()[0];
			row[3] = entry.getValue()[1];
			table.addDataRow(new IntArrayDataRow(row));
		}
		testcasesOutput.deliver(table.createExampleSet());
	}

}
