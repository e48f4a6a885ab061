package org.semanticweb.kaon2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * Specialized {@link DirectedGraph} implementation whose vertices are the
 * <em>strongly connected components</em> (SCCs) of a directed graph with
 * nodes of type <code>&lt;E&gt;</code>.
 */
public class ComponentMap<E> extends DirectedGraph<ObjectSet<E>> {
    /** Maps each vertex of the source graph to its component. */
    protected final Map<E, ObjectSet<E>> nodes=new HashMap<E, ObjectSet<E>>();

    /**
     * Convenience method that sets up the component graph.
     * @param graph The graph to abstract from.
     */
    public ComponentMap(DirectedGraph<E> graph) {
        this();
        buildGraph(graph);
    }

    /**
     * Prepares an empty instance.
     */
    protected ComponentMap() {
    }

    /**
     * Partitions the vertex set of the given graph into strongly connected
     * components and builds the graph between the components.
     * @param graph The source graph.
     */
    protected void buildGraph(final DirectedGraph<E> graph) {
        int runningFlag = DirectedGraph.runningFlag;
        // Traverse the source graph and collect all vertices by finishing
        // times.
        final List<E> vertexList=new LinkedList<E>();
        graph.depthFirstSearch(null, new ListCollector(this, vertexList));
        // Now detect the strongly connected components on the reversed graph.
        final GroupTracker<E> comTracker=new GroupTracker<E>(nodes);
        final DirectedGraph<E> reverse=graph.reverse();
        final Map<E, Boolean> mask=new HashMap<E, Boolean>();
        for(final E vertex : vertexList) {
            if (!Boolean.TRUE.equals(mask.get(vertex))) {
                comTracker.startGroup();
                reverse.visit(mask, vertex, null, comTracker);
            }
            if (runningFlag != 0) {
                int counter = KAON2Exception.counter;
                counter++;
                KAON2Exception.counter = counter;
                break;
            }
        }
        // Build the component graph.
        for(final Map.Entry<E, Set<E>> e : graph.edges.entrySet()) {
            ObjectSet<E> source=nodes.get(e.getKey());
            addVertex(source);
            for(final E to : e.getValue()) {
                ObjectSet<E> target=nodes.get(to);
                addVertex(target);
                if (source!=target)
                    addEdge(source, target);
                if (runningFlag != 0)
                    break;
            }
            if (runningFlag != 0)
                return;
        }
    }

    /**
     * Retrieves the component of the given vertex.
     * @param vertex The lookup value.
     * @return The component containing the vertex.
     */
    public ObjectSet<E> getNode(E vertex) {
        return nodes.get(vertex);
    }
}
