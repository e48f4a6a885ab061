package com.solrevex.operator.owl.generator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Tools;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.IntArrayComparator;
import com.solrevex.operator.owl.OWLAxiomList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAnnotation;
import org.semanticweb.owlapi.model.OWLAnnotationProperty;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLNamedIndividual;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;

/**
 * Use the ontology to extract triples for the linked set.
 */
public class OntologyBasedTripleExtractor extends Operator {
	private static final String PARAMETER_URI_PREFIX = "prefix_for_URI";
	private static final String PARAMETER_HEAD_ENTITY = "head_entity_URI";
	private InputPort axiomListInput = getInputPorts().createPort("axioms", OWLAxiomList.class);
	private InputPort linkedSetInput = getInputPorts().createPort("linked set");
	private OutputPort tripleSetOutput = getOutputPorts().createPort("triple set");
	/**
	 * Superclass sets looked up per class.
	 */
	private Map<OWLClass, Set<OWLClass>> superMap;
	
	public OntologyBasedTripleExtractor(OperatorDescription description) {
		super(description);
		// Declares the special roles that doWork later reads from the linked set, so missing roles
		// can be reported before execution.
		linkedSetInput.addPrecondition(new ExampleSetPrecondition(linkedSetInput, "token", 1));
		linkedSetInput.addPrecondition(new ExampleSetPrecondition(linkedSetInput, "entity", 1));
		linkedSetInput.addPrecondition(new ExampleSetPrecondition(linkedSetInput, "start", 2));
		linkedSetInput.addPrecondition(new ExampleSetPrecondition(linkedSetInput, "end", 2));
		linkedSetInput.addPrecondition(new ExampleSetPrecondition(linkedSetInput, "translation", 1));
		linkedSetInput.addPrecondition(new ExampleSetPrecondition(linkedSetInput, "flag", 1));
		// Output metadata mirrors the six attributes built in doWork: head, relation and tail
		// carry special roles of the same name, while the three name columns stay regular.
		getTransformer().addRule(new GenerateNewExampleSetMDRule(tripleSetOutput) {
			@Override						
			public MetaData modifyMetaData(ExampleSetMetaData metaData) {
				metaData.addAttribute(new AttributeMetaData("head", Ontology.NOMINAL, "head"));
				metaData.addAttribute(new AttributeMetaData("relation", Ontology.NOMINAL, "relation"));
				metaData.addAttribute(new AttributeMetaData("tail", Ontology.NOMINAL, "tail"));
				metaData.addAttribute(new AttributeMetaData("head_name", Ontology.NOMINAL));
				metaData.addAttribute(new AttributeMetaData("relation_name", Ontology.NOMINAL));
				metaData.addAttribute(new AttributeMetaData("tail_name", Ontology.NOMINAL));
				return metaData;
			}			
		});
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Prepended to every translation value to form an entity IRI, and to "isa" to form the isa
		// property IRI.
		types.add(new ParameterTypeString(PARAMETER_URI_PREFIX, "The prefix for composing the URI of a named entity.", false, false));
		// Used as the head of every property triple, since the head cannot be derived from the
		// linked row itself.
		types.add(new ParameterTypeString(PARAMETER_HEAD_ENTITY, "The default URI of the head entity if it cannot be determined by the current rule.", false, false));
		return types;
	}
    
    public void doWork() throws OperatorException {
    	ExampleSet linkedSet = linkedSetInput.getData(ExampleSet.class); 
    	Tools.onlyNonMissingValues(linkedSet, getName());
    	// attributes for the linked set
    	Attribute tokenAttr = linkedSet.getAttributes().getSpecial("token");
    	if (tokenAttr == null) 
    		throw new OperatorException("Cannot find a attribute having role token.");
    	Attribute entityAttr = linkedSet.getAttributes().getSpecial("entity");
    	if (entityAttr == null) 
    		throw new OperatorException("Cannot find a attribute having role entity.");
    	Attribute startAttr = linkedSet.getAttributes().getSpecial("start");
    	if (startAttr == null) 
    		throw new OperatorException("Cannot find a attribute having role start.");
    	Attribute transAttr = linkedSet.getAttributes().getSpecial("translation");
    	if (transAttr == null) 
    		throw new OperatorException("Cannot find a attribute having role translation.");
    	Attribute flagAttr = linkedSet.getAttributes().getSpecial("flag");
    	if (flagAttr == null) 
    		throw new OperatorException("Cannot find a attribute having role flag.");
    	
    	// The ontology gets the list's IRI when it has one and is anonymous otherwise; the axioms
    	// are copied into a set first.
    	OWLAxiomList list = axiomListInput.getData(OWLAxiomList.class);
    	OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
    	OWLOntology ontology = null;
    	try {
    		if (list.getOntologyIRI() != null) {
    			ontology = manager.createOntology(new HashSet<OWLAxiom>(list.getAxioms()),
    					list.getOntologyIRI());
    		} else {
    			ontology = manager.createOntology(new HashSet<OWLAxiom>(list.getAxioms()));
    		}
		} catch (OWLOntologyCreationException e) {
			e.printStackTrace();
			// Creation failures are rethrown as OperatorException so the process stops instead of
			// continuing without an ontology.
			throw new OperatorException(e.getMessage());
		}    	
    	/**
    	 * Generate a inverse-roles mapping the facilitate the extraction of ranges.
    	 */
    	Map<OWLClass, List<OWLObjectProperty>> rangeMap = new HashMap<OWLClass, List<OWLObjectProperty>>();
		// Only named class ranges are indexed; a property with two class ranges appears in both
		// lists, and complex range expressions are ignored.
		for (OWLObjectProperty op : ontology.getObjectPropertiesInSignature()) {
			for (OWLClassExpression range : op.getRanges(ontology)) {
				if (range instanceof OWLClass) {
					List<OWLObjectProperty> props = rangeMap.get(range.asOWLClass());
					if (props == null) {
						props = new LinkedList<OWLObjectProperty>();
						rangeMap.put(range.asOWLClass(), props);
					}
					props.add(op);
				}
			}
		}	
		/**
		 * Extract all the generated triples.
		 */
		String prefix = getParameterAsString(PARAMETER_URI_PREFIX);
		String headURI = getParameterAsString(PARAMETER_HEAD_ENTITY);		
		Attribute headAttr = AttributeFactory.createAttribute("head", Ontology.NOMINAL);
		Attribute relationAttr = AttributeFactory.createAttribute("relation", Ontology.NOMINAL);
		Attribute tailAttr = AttributeFactory.createAttribute("tail", Ontology.NOMINAL);
		Attribute hnameAttr = AttributeFactory.createAttribute("head_name", Ontology.NOMINAL);
		Attribute rnameAttr = AttributeFactory.createAttribute("relation_name", Ontology.NOMINAL);
		Attribute tnameAttr = AttributeFactory.createAttribute("tail_name", Ontology.NOMINAL);
		// Set membership is decided by IntArrayComparator, so two arrays it judges equal are
		// stored once, and rows come out in its order.
		Set<int[]> triples = new TreeSet<int[]>(new IntArrayComparator());
		// lastToken and lastClasses carry the most recent accepted title across rows; while
		// lastClasses is null, no disjointness filtering is applied to entities.
		String lastToken = null;
		Set<OWLClass> lastClasses = null;
		final OWLAnnotationProperty label = manager.getOWLDataFactory().getRDFSLabel();
		// The isa property is looked up by IRI; if the ontology has no assertions on it,
		// getISAIndividuals returns only the starting individual.
		final OWLObjectProperty isa = manager.getOWLDataFactory().getOWLObjectProperty(IRI.create(prefix + "isa"));
		// Set once a C row's entity fills or ends its token, after which prefixed titles no longer
		// replace the title; it is never reset within a run.
		boolean bigTitleMode = false;
		// Reset at the start of each run, before any call to getAllSuperTypes.
		superMap = new HashMap<OWLClass, Set<OWLClass>>();
    	for (int i = 0; i < linkedSet.size(); i++) {
    		Example example = linkedSet.getExample(i);
    		String flag = example.getNominalValue(flagAttr);
    		String entName = example.getNominalValue(entityAttr);
    		if (flag.equalsIgnoreCase("I")) {
    			/**
    			 * Try to identify which property the current entity may connected to.
    			 */
    			String uri = prefix + example.getNominalValue(transAttr);
    			// Only the first entity with this IRI is inspected; if it is not a named
    			// individual, the whole row is skipped, including the enumeration step.
    			Set<OWLEntity> entities = ontology.getEntitiesInSignature(IRI.create(uri));
    			if (entities != null && !entities.isEmpty()) {
    				OWLEntity ent = entities.iterator().next();    				
    				if (ent instanceof OWLNamedIndividual) {
    					/**
    					 * We assume that the current named entity must be able to trace back to the instance representing the current entity.
    					 * The ontology structure between them should be isa, partOf, or hasA, etc. (i.e. inverse property of has-a).
    					 * In current version, we only consider isa.
    					 */
    					Set<OWLNamedIndividual> supers = getISAIndividuals(ent.asOWLNamedIndividual(), isa, ontology);    					
    					// Types come from the individual and every individual reachable through
    					// isa, with superclasses of other collected types removed.
    					Set<OWLClass> types = getDirectTypes(supers, ontology);    					
    					Set<OWLClass> keptTypes = types;
    					/**
    					 * If the previous title could be found, then do further checking with the previous.
    					 */
    					if (lastClasses != null) {
    						// A type survives only if no class disjoint with any of its
    						// superclasses lies in the title's superclass closure. Example: with
    						// type Engine whose closure is {Engine, Part}, Part disjoint with
    						// Person, and a title closure containing Person, Engine is dropped.
    						keptTypes = new HashSet<OWLClass>();
    						for (OWLClass type : types) {    							
								Set<OWLClass> superTypes = getAllSuperTypes(type, ontology);
								Set<OWLClass> disjTypes = getDisjointTypes(superTypes, ontology);
								disjTypes.retainAll(lastClasses);
								if (disjTypes.isEmpty()) { // Not disjoint with the parent title.
									keptTypes.add(type);
								}    							
    						}
    					}
    					// For each kept type, every property whose range is the type or one of its
    					// superclasses yields one triple from the head URI to this entity's IRI.
    					for (OWLClass type : keptTypes) {
    						Set<OWLClass> superTypes = getAllSuperTypes(type, ontology);
	    					Set<OWLObjectProperty> props = getRanges(superTypes, ontology, rangeMap);
	    					if (props != null) {
	    						for (OWLObjectProperty op : props) {
	    							int[] triple = new int[6];
	        						triple[0] = headAttr.getMapping().mapString(headURI);
	        						triple[1] = relationAttr.getMapping().mapString(op.getIRI().toString());
	        						triple[2] = tailAttr.getMapping().mapString(uri);
	        						// -1 marks no head name; it becomes NaN, that is a missing
	        						// value, when rows are built.
	        						triple[3] = -1;
	        						StringBuffer buf = new StringBuffer();
	        						// All rdfs:label literals of the property are joined with "|",
	        						// so labels a and b give "a|b"; with no label the empty string
	        						// is mapped.
	        						for (OWLAnnotation anno : op.getAnnotations(ontology, label)) {
	        							if (anno.getValue() instanceof OWLLiteral) {
	        								OWLLiteral lit = (OWLLiteral)anno.getValue();
	        								if (buf.length() > 0)
	        									buf.append("|");
	        								buf.append(lit.getLiteral());
	        							}
	        						}
	        						triple[4] = rnameAttr.getMapping().mapString(buf.toString());
	        						triple[5] = tnameAttr.getMapping().mapString(entName);
	        						triples.add(triple);
	    						}
	    					}	
     					}
    					/**
    					 * If the entity follows an enumeration marker, the preceding entities of the same sentence
    					 * that share a type with it are linked to it by isa.
    					 */
    					double tindex = example.getValue(tokenAttr);
    					String token = example.getNominalValue(tokenAttr);
    					// start is a character offset of the entity inside the token text.
    					int start = (int)example.getValue(startAttr);
    					// The marker must sit directly before the entity: one marker character at
    					// start-1, or a three-character marker ending at start-1. Example: an
    					// entity at offset 5 with the one-character marker at offset 4 passes.
    					if ((start > 0 && token.charAt(start-1) == '等') ||
    						(start > 3 && ((token.substring(start-3, start).equals("及其他") ||
    								token.substring(start-3, start).equals("及其它"))))) {
    						// Scans back to the nearest sentence delimiter; start ends at that
    						// delimiter's index, or at -1 when the token has none, which covers
    						// the whole token.
    						start--;
    						while (start >= 0) {
    							if (token.charAt(start) == '。' || token.charAt(start) == '；' ||
    								token.charAt(start) == '！' || token.charAt(start) == '？' ||
    								token.charAt(start) == '.' || token.charAt(start) == ';') {
    								break;
    							}
    							start--;
    						}
    						// Walks earlier rows backward and stops at the first row from another
    						// token or before the sentence boundary, so this relies on a token's
    						// rows being contiguous and ordered by offset.
    						for (int j = i - 1; j >= 0; j--) {
    							Example cmp = linkedSet.getExample(j);
    							if (cmp.getValue(tokenAttr) == tindex && cmp.getValue(startAttr) >= start) {
    								String cmpFlag = cmp.getNominalValue(flagAttr);
    								if (cmpFlag.equalsIgnoreCase("I")) {
    									String cmpEnt = cmp.getNominalValue(entityAttr);
    									String cmpUri = prefix + cmp.getNominalValue(transAttr);
    									entities = ontology.getEntitiesInSignature(IRI.create(cmpUri));
    									if (entities != null && !entities.isEmpty()) {
    						    			ent = entities.iterator().next();    				
    						    			if (ent instanceof OWLNamedIndividual) {
    						    				// The earlier entity's own asserted types, not those
    						    				// reached through isa, are intersected with this
    						    				// entity's types; any overlap makes it an isa child
    						    				// of the current entity.
    						    				Set<OWLClassExpression> cmpTypes = ent.asOWLNamedIndividual().getTypes(ontology);
    						    				if (cmpTypes != null)
    						    					cmpTypes.retainAll(types);
    						    				if (cmpTypes != null && cmpTypes.size() > 0) {
    						    					int[] triple = new int[6];
    				        						// The earlier entity is the head and the current one
    				        						// the tail; unlike property triples, all three name
    				        						// columns are filled, with the relation name fixed
    				        						// to "isa".
    				        						triple[0] = headAttr.getMapping().mapString(cmpUri);
    				        						triple[1] = relationAttr.getMapping().mapString(isa.getIRI().toString());
    				        						triple[2] = tailAttr.getMapping().mapString(uri);
    				        						triple[3] = hnameAttr.getMapping().mapString(cmpEnt);
    				        						triple[4] = rnameAttr.getMapping().mapString("isa");
    				        						triple[5] = tnameAttr.getMapping().mapString(entName);        						        						
    				        						triples.add(triple);
				        						}
				        					}
    					    			}
    								}
    							} else { // Goes beyond the sentence. Stop checking.
    								break;
    							}
    						}
    		    		}
    				}
    			}
    		} else if (flag.equalsIgnoreCase("C")) {
    			String token = example.getNominalValue(tokenAttr);
    			// A token already accepted as the title is not checked again, so repeated rows of
    			// the same title token keep the first result.
    			if (!token.equals(lastToken)) {
    				// Example: token "1 Engines" with entity "Engines" ends with the entity after
    				// a space, so it becomes the title and switches on bigTitleMode.
    				if (token.equalsIgnoreCase(entName) || fullEndsWith(token, entName)) { // The entity is the entire token or ends it.
    					bigTitleMode = true;
    					lastToken = token;
    					IRI iri = IRI.create(prefix + example.getNominalValue(transAttr));
    	    			lastClasses = getAllSuperTypes(manager.getOWLDataFactory().getOWLClass(iri), ontology);
    				} else if (!bigTitleMode && hasTitlePrefix(token)) {
        				lastToken = token;
        				// Get the class of the title and its parent title.
        				IRI iri = IRI.create(prefix + example.getNominalValue(transAttr));
        				lastClasses = getAllSuperTypes(manager.getOWLDataFactory().getOWLClass(iri), ontology);
        			}
    			}
    		}
    	}
    	// Attribute order here fixes the column positions that the six triple slots fill.
    	MemoryExampleTable table = new MemoryExampleTable(new Attribute[]{headAttr, relationAttr, tailAttr, hnameAttr, rnameAttr, tnameAttr});
    	for (int[] triple : triples) {
    		double[] row = new double[6];
    		for (int i = 0; i < 6; i++)
    			row[i] = triple[i] >= 0 ? triple[i] : Double.NaN;
    		table.addDataRow(new DoubleArrayDataRow(row));
    	}
    	// Gives head, relation and tail the special roles declared in the output metadata; the
    	// name columns stay regular.
    	Map<Attribute,String> specialMap = new HashMap<Attribute,String>();
    	specialMap.put(headAttr, "head");
    	specialMap.put(relationAttr, "relation");
    	specialMap.put(tailAttr, "tail");
    	tripleSetOutput.deliver(table.createExampleSet(specialMap));
    }
    
    /**
     * Check whether the token ends with the entity, preceded by whitespace or a sentence delimiter.
     * If they are the same, should return false.
     */
    private boolean fullEndsWith(String token, String ent) {
    	// Example: token "第一章 总则" and entity "总则" give index 6-2-1 = 3, a space, so the result is
    	// true.
    	if (!token.endsWith(ent)) {
    		return false;
    	}
    	// An exact match returns false here because the caller tests equality on its own.
    	if (token.length() == ent.length()) { // Equal.
    		return false;
    	}
    	// Index of the character just before the matched ending; it must be whitespace or one of
    	// the listed delimiters.
    	int index = token.length() - ent.length() - 1;
    	if (!Character.isWhitespace(token.charAt(index)) &&
    		token.charAt(index) != '。' && token.charAt(index) != '；' &&
    		token.charAt(index) != '！' && token.charAt(index) != '？' &&
    		token.charAt(index) != '.' && token.charAt(index) != ';' &&
    		token.charAt(index) != '!') {
    		return false;
    	}
    	return true;
    }
    
    /**
     * Check whether the token has any title prefix. We compose a set of patterns for title patterns.
     * Notice that the current version is designed for Chinese only.
     */
    private boolean hasTitlePrefix(String token) {
    	// tidx starts past the end, so a first character outside the three handled cases fails the
    	// final check and returns false; token must be non-empty, since charAt(0) is read.
    	int tidx = token.length();
    	// Pattern: the first character, then digits or Chinese numerals, then a unit character;
    	// one of the three listed units accepts at once.
    	if (token.charAt(0) == '第') {
    		for (tidx = 1; tidx < token.length(); tidx++) {
    			if (!Character.isDigit(token.charAt(tidx)) && !isCNumber(token.charAt(tidx)))
    				break;
    		}
    		// A token made only of the prefix and numerals has no title text and is rejected.
    		if (tidx >= token.length())
    			return false;
    		char ch = token.charAt(tidx);    		
    		if (ch == '章' || ch == '节' || ch == '条') 
    			return true;
    		else {	
    			// For another unit, tidx moves past it and, unless the next character is a tab,
    			// space or enumeration comma, one more step. Example: "第3款 x" stops at the space
    			// at index 3, which the final check accepts.
    			if (tidx < token.length()) {
    				tidx++;
    				if (tidx < token.length()) {
    					ch = token.charAt(tidx);
    					if (ch == '\t' || ch == ' ' || ch == '、') ;
    					else tidx++;
    				}
    			}
    		}
    	} else if (Character.isDigit(token.charAt(0))) {    		
    		// Numbered headings: a run of digits and dots containing a dot is accepted at once, as
    		// in "1.2 Scope".
    		boolean hasDot = false;    		
    		for (tidx = 1; tidx < token.length(); tidx++) {
    			if (!Character.isDigit(token.charAt(tidx)) && token.charAt(tidx) != '.')
    				break;
    			if (token.charAt(tidx) == '.')
    				hasDot = true;
    		}
    		if (!hasDot && tidx < token.length()) { // No dot. Check whether the text before : is a title.
    			// Without a dot, a colon later in the rest accepts the token: "12abc:x" gives tidx
    			// 2, the colon sits at index 3 of "abc:x", and 3 >= 2 holds.
    			hasDot = (token.substring(tidx).indexOf(':') >= tidx);
    		}
    		if (hasDot)
    			return true;
    	} else if (isCNumber(token.charAt(0))) {
    		for (tidx = 1; tidx < token.length(); tidx++) {
    			if (!isCNumber(token.charAt(tidx)))
    				break;
    		}
    	}
    	// Shared final check: the character after the numbering must be one of the listed
    	// separators.
    	if (tidx < token.length()) {
    		char ch = token.charAt(tidx);
    		if (ch == '\t' || ch == ' ' || ch == '.' || ch == '、' || ch == '•')
    			return true;			
    	}
    	return false;
    }
    
    /**
     * Accepts the Chinese numerals zero to ten and the fullwidth digits; larger unit characters
     * are not included.
     */
    private boolean isCNumber(char ch) {
    	if (ch == '零' || ch == '一' || ch == '二' || ch == '三' || ch == '四' ||
    		ch == '五' || ch == '六' || ch == '七' || ch == '八' || ch == '九' ||
    		ch == '十' || ch == '０'|| ch == '１'|| ch == '２'|| ch == '３' || ch == '４' ||
    		ch == '５' || ch == '６' || ch == '７' || ch == '８' || ch == '９')
    		return true;
    	return false;
    }
    
    /**
     * Collect the classes of the individuals, dropping those that are superclasses of another collected class.
     */
    private Set<OWLClass> getDirectTypes(Set<OWLNamedIndividual> iset, OWLOntology ontology) {
    	// Only named classes other than owl:Thing are collected, from all individuals in the set.
    	Set<OWLClass> types = new HashSet<OWLClass>();
    	for (OWLNamedIndividual i : iset) {
    		for (OWLClassExpression expr : i.getTypes(ontology)) {
    			if (expr instanceof OWLClass && !expr.isOWLThing()) {
    				types.add(expr.asOWLClass());
    			}
    		}
    	}
    	// Iterates over a snapshot while removing from types; the inner loop breaks right after
    	// each removal, so the set is never changed during its own iteration.
    	List<OWLClass> typeList = new ArrayList<OWLClass>(types);
    	for (int i = 0; i < typeList.size(); i++) {
    		Set<OWLClass> supers = getAllSuperTypes(typeList.get(i), ontology);
    		for (OWLClass child : types) {
    			// A class is dropped when another collected class lies below it but not above it;
    			// two classes in each other's closure both stay. Example: with {Vehicle, Car} and
    			// Car a subclass of Vehicle, Vehicle is removed.
    			if (!child.equals(typeList.get(i)) && !supers.contains(child) &&
    				getAllSuperTypes(child, ontology).contains(typeList.get(i))) {
    				types.remove(typeList.get(i));
    				break;
    			}
    		}
    	}
    	return types;
    }
    
	/**
	 * Breadth-first walk over asserted named superclasses; the result contains c itself and never
	 * owl:Thing, and anonymous superclass expressions are not followed.
	 */
	private Set<OWLClass> getAllSuperTypes(OWLClass c, OWLOntology ontology) {
		Set<OWLClass> types = superMap.get(c);
		if (types == null) {			
			types = new HashSet<OWLClass>();
			types.add(c);
			LinkedList<OWLClass> queue = new LinkedList<OWLClass>();
			queue.add(c);
			while (!queue.isEmpty()) {
				c = queue.poll();
				Set<OWLClassExpression> set = c.getSuperClasses(ontology);
				for (OWLClassExpression cls : set) {
					if (cls instanceof OWLClass && !cls.isOWLThing()) {
						// add returns false for a class already seen, which keeps cycles in the
						// hierarchy from looping.
						if (types.add(cls.asOWLClass())) {
							queue.add(cls.asOWLClass());
						}
					}
				}
			}
			return types;
		} else {
			return types;
		}
	}
	  
	/**
	 * Breadth-first closure over isa assertions starting from ind; the result includes ind, skips
	 * anonymous values, and visits each individual once even with cycles.
	 */
	private Set<OWLNamedIndividual> getISAIndividuals(OWLNamedIndividual ind, OWLObjectProperty isa, OWLOntology ontology) {
		Set<OWLNamedIndividual> iset = new HashSet<OWLNamedIndividual>();
		iset.add(ind);
		LinkedList<OWLNamedIndividual> queue = new LinkedList<OWLNamedIndividual>();
		queue.add(ind);
		while (!queue.isEmpty()) {
			ind = queue.poll();
			Set<OWLIndividual> set = ind.getObjectPropertyValues(isa, ontology);
			for (OWLIndividual i : set) {
				if (i instanceof OWLNamedIndividual) {
					if (iset.add(i.asOWLNamedIndividual())) {
						queue.add(i.asOWLNamedIndividual());
					}
				}
			}
		}	
		return iset;
	}
	
	/**
	 * Union of the named classes declared disjoint with any of the given classes; anonymous
	 * disjoint expressions are skipped.
	 */
	private Set<OWLClass> getDisjointTypes(Set<OWLClass> types, OWLOntology ontology) {
		Set<OWLClass> disjSet = new HashSet<OWLClass>();
		for (OWLClass type : types) {
			for (OWLClassExpression disjType : type.getDisjointClasses(ontology)) {
				if (disjType instanceof OWLClass) {
					disjSet.add(disjType.asOWLClass());
				}
			}
		}
		return disjSet;
	}
	
	/**
	 * Union of the properties indexed for any of the classes; the result is empty rather than null
	 * when none match.
	 */
	private Set<OWLObjectProperty> getRanges(Set<OWLClass> cset, OWLOntology ontology, Map<OWLClass, List<OWLObjectProperty>> map) {
		Set<OWLObjectProperty> rset = new HashSet<OWLObjectProperty>();
		for (OWLClass c : cset) {
			List<OWLObjectProperty> list = map.get(c);
			if (list != null)
				rset.addAll(list);
		}
		return rset;
	}
}
