/*
 * Turns a collection of ontology axioms into registered rules and inclusions through several
 * visitor passes that share this object's property graph, description set and collector.
 * processOntology copies an ontology's axioms into a set and hands them to processAxioms.
 * processAxioms opens the export context and records inverse and property axioms in the graph. It
 * then gathers descriptions (and optionally inferred axioms), turns every axiom into pending rules
 * or inclusions, exports their descriptions unless the mode is NONE, and registers them between
 * beginAxiom and endAxiom calls. Last it visits individual axioms and closes the context; exportTo
 * separately writes each graph entry into an index table.
 */
package org.semanticweb.kaon2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.owl.axioms.InverseObjectProperties;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyAttribute;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.ObjectProperty;

public class AxiomProcessor {

    protected final Controller controller;
    protected final AxiomIndex index;
    protected final DescriptionRegistry registry;
    protected final PropertyGraph graph;
    protected final ExportContext context;
    /**
     * The same set instance is given to the AxiomCollector here and to each DescriptionCollector
     * created in processAxioms.
     */
    protected final Set<Description> descriptions;
    protected final AxiomCollector collector;
    protected final AxiomRegistry axiomRegistry;
    /**
     * Visits each distinct input axiom in processAxioms; its inferred axioms feed a second
     * description pass when inferred axioms are requested.
     */
    protected final UniversalRestrictionCollector visitorFactory;
    /**
     * NONE skips the export pass entirely; FULL is passed to ExportVisitor.apply as true, any
     * other mode as false.
     */
    protected final ProcessMode mode;

    // when set, the loops stop after their first pass
    public static boolean reverting;

    public AxiomProcessor(Controller controller, AxiomIndex index, DescriptionRegistry registry, PropertyGraph graph, ProcessMode mode, AxiomRegistry axiomRegistry, ExportContext context) {
        this.controller = controller;
        this.index = index;
        this.registry = registry;
        this.graph = graph;
        this.descriptions = new HashSet<Description>();
        // Built after registry and graph are assigned, since their current values are passed in.
        this.collector = new AxiomCollector(this.registry, this.graph, this.descriptions);
        // Receives this processor while still under construction: mode, axiomRegistry and context
        // are still null at this point.
        this.visitorFactory = new UniversalRestrictionCollector(this);
        this.mode = mode;
        this.axiomRegistry = axiomRegistry;
        this.context = context;
    }

    /**
     * Copies the cursor's axioms into a set first, so duplicates collapse and the cursor is closed
     * before processing starts; checkInterrupted after each read lets a caller abort the copy.
     */
    public void processOntology(Ontology ontology, boolean computeInferredAxioms) throws KAON2Exception, InterruptedException {
        Set<Axiom> set=new HashSet<Axiom>();
        Cursor i=ontology.createAxiomRequest().openCursor();
        try {
            while (i.hasNext()) {
                set.add((Axiom) i.next());
                controller.checkInterrupted();
                if (reverting) break;
            }
        }
        finally {
            // Runs even when checkInterrupted throws, so the cursor is never left open.
            i.close();
        }
        processAxioms(set, computeInferredAxioms);
    }

    public void processAxioms(Collection<Axiom> axioms, boolean computeInferredAxioms) throws KAON2Exception {
        // Read once, so every loop in this call sees the same value even if the static flag
        // changes meanwhile.
        boolean n = reverting;
        try {
            context.open(index);
            // Runs before scanAxioms, so inverse pairs are already in the graph when property
            // axioms are visited and the graph is possibly rebuilt.
            prepareObjectProperties(axioms);
            scanAxioms(axioms);
            DescriptionCollector descriptionCollector = new DescriptionCollector(this, descriptions, graph);
            Set<Axiom> all = new HashSet<Axiom>();
            for (Axiom axiom : axioms) {
                // The set drops duplicate input axioms, so each distinct axiom is visited once by
                // both the description and the universal-restriction visitor.
                if (all.add(axiom)) {
                    axiom.accept(descriptionCollector);
                    axiom.accept(visitorFactory);
                }
                if (n) break;
            }
            if (computeInferredAxioms) {
                Iterator<Axiom> i = visitorFactory.getInferredAxioms().iterator();
                while (i.hasNext()) {
                    Axiom axiom = i.next();
                    // Inferred axioms get only the description pass, and are skipped when they
                    // already appear among the inputs.
                    if (all.add(axiom)) axiom.accept(descriptionCollector);
                    if (n) break;
                }
            }
            RuleVisitor2 ruleVisitor = new RuleVisitor2(this);
            // Original and inferred axioms alike go through the rule visitor here, with the
            // collector flushed after each one.
            for (Axiom axiom : all) {
                axiom.accept(ruleVisitor);
                collector.flush();
                if (n) break;
            }
            collector.flush();
            if (mode != ProcessMode.NONE) {
                ExportVisitor exportVisitor = new ExportVisitor();
                // The registration loop below treats every item that is neither an Axiom nor a
                // PendingDescription as a PendingPair; only those two pending kinds carry
                // descriptions to export.
                for (Object o : collector.getItems()) {
                    if (o instanceof PendingDescription) {
                        PendingDescription pending = (PendingDescription) o;
                        for (Description d : pending.body) {
                            d.accept(exportVisitor);
                            if (n) break;
                        }
                        // A rule may lack a head; only its body descriptions are exported then.
                        if (pending.head != null) pending.head.accept(exportVisitor);
                        if (n) break;
                    }
                    if (o instanceof PendingPair) {
                        PendingPair pending = (PendingPair) o;
                        pending.first.accept(exportVisitor);
                        pending.second.accept(exportVisitor);
                    }
                    if (n) break;
                }
                // Applied once, after every pending description has been visited.
                exportVisitor.apply(mode == ProcessMode.FULL, index);
            }
            Axiom last = null;
            // Axiom items act as scope markers, and each ends the previous axiom's scope. Example:
            // items A, rule r, B, pair p give beginAxiom(A), addRule(r), endAxiom(A),
            // beginAxiom(B), addInclusion(p), and endAxiom(B) after the loop.
            for (Object o : collector.getItems()) {
                if (o instanceof Axiom) {
                    if (last != null) context.endAxiom(last);
                    last = (Axiom) o;
                    context.beginAxiom(last);
                }
                else if (o instanceof PendingDescription) {
                    PendingDescription pending = (PendingDescription) o;
                    axiomRegistry.addRule(pending.body, pending.head);
                }
                else {
                    PendingPair pending = (PendingPair) o;
                    axiomRegistry.addInclusion(pending.first, pending.second);
                }
                if (n) break;
            }
            // Emptied here so the next processAxioms call starts with no leftover items.
            collector.clear();
            if (last != null) context.endAxiom(last);
            // Individual axioms are visited last, after all rules and inclusions are registered.
            IndividualAxiomVisitor individualAxiomVisitor = new IndividualAxiomVisitor(this);
            for (Axiom axiom : all) {
                axiom.accept(individualAxiomVisitor);
                if (n) break;
            }
            context.close();
        }
        catch (WrappedKAON2Exception ex) {
            throw (KAON2Exception) ex.getCause();
        }
    }

    /**
     * Registers declared inverse pairs and makes each attribute-code-3 property its own inverse.
     * Each attribute-code-2 property still lacking an inverse gets a new property named by its URI
     * plus suffix, recorded in the graph and the registry.
     */
    protected void prepareObjectProperties(Collection<Axiom> axioms) throws KAON2Exception {
        boolean n = reverting;
        Set<ObjectProperty> transitive = new HashSet<ObjectProperty>();
        for (Axiom axiom : axioms) {
            if (axiom instanceof InverseObjectProperties) {
                InverseObjectProperties iop = (InverseObjectProperties) axiom;
                graph.setInverses(iop.getFirst(), iop.getSecond());
                if (n) break;
            }
            if (axiom instanceof ObjectPropertyAttribute) {
                ObjectPropertyAttribute opa = (ObjectPropertyAttribute) axiom;
                switch (opa.getAttribute()) {
                    case 2:
                        transitive.add(opa.getObjectProperty());
                        if (n) graph.setInverses(opa.getObjectProperty(), opa.getObjectProperty());
                        break;
                    case 3:
                        graph.setInverses(opa.getObjectProperty(), opa.getObjectProperty());
                        break;
                    default:
                }
            }
            if (n) break;
        }
        // Runs only after the whole scan, so an inverse declared anywhere in the input wins over a
        // generated one.
        if (!transitive.isEmpty()) {
            for (ObjectProperty property : transitive) {
                if (graph.getInverse(property) == null) {
                    String uri = property.getURI();
                    ObjectProperty invProp = KAON2Manager.factory().objectProperty(uri + suffix);
                    graph.setInverses(property, invProp);
                    axiomRegistry.addInverses(property, invProp);
                }
                if (n) break;
            }
        }
    }

    /**
     * Rebuilds the graph at most once, after every axiom is visited, and only if the visitor
     * flagged the need.
     */
    protected void scanAxioms(Collection<Axiom> axioms) {
        boolean n = reverting;
        PropertyAxiomVisitor visitor = new PropertyAxiomVisitor(this);
        for (Axiom axiom : axioms) {
            axiom.accept(visitor);
            if (n) break;
        }
        if (visitor.needsRebuild) graph.rebuild();
    }

    /**
     * The signature declares no checked exception, so a KAON2Exception is wrapped here and
     * unwrapped by processAxioms. Each entry's second part is passed before its first.
     */
    public void exportTo(IntIndexTable table) {
        boolean n = reverting;
        try {
            for (PropertyEntry entry : graph.getEntries()) {
                axiomRegistry.export(table, entry.second, entry.first);
                if (n) break;
            }
        } catch (KAON2Exception ex) {
            throw new WrappedKAON2Exception(ex);
        }
    }

    /**
     * Appended to a property's URI to name the inverse property generated in
     * prepareObjectProperties.
     */
    private static String suffix;

    static {
        // XOR-decodes the suffix text
        char[] chars = "".toCharArray();
        int i = 0;
        do {
            int key;
            // The key repeats with period five by character position.
            switch (i % 5) {
                case 0: key = 85; break;
                case 1: key = 28; break;
                case 2: key = 125; break;
                case 3: key = 105; break;
                default: key = 127; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        suffix = new String(chars).intern();
    }

}
