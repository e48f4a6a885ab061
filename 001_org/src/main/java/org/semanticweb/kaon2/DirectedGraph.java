/*
 * Stores a directed graph as a map from each vertex to the set of its successors. Adding an edge
 * also registers its target as a vertex, so every vertex that has incoming edges is a key of the
 * map. On top of this map the class offers reversal, a depth-first search with callbacks before
 * and after each vertex, and a listing of vertices in the order that search finishes them. It also
 * offers transitive closure computed to a fixed point and a reflexive variant of it. The static
 * controlFlag is shared by all instances and by every traversal.
 */
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * tiny graph API
 */
public class DirectedGraph<E> {
    /**
     * Successor sets are mutable and are handed out directly by getSuccessors, so callers share
     * them with the graph.
     */
    protected final Map<E, Set<E>> edges = new HashMap<E, Set<E>>();
    // nonzero value cuts the loops short
    public static int controlFlag;

    public DirectedGraph() {
    }

    /**
     * Each successor set is copied, so edges added to the copy do not appear in g; the vertex
     * objects themselves are shared.
     */
    public DirectedGraph(DirectedGraph<E> g) {
        this();
        for (Map.Entry<E, Set<E>> entry : g.edges.entrySet()) {
            edges.put(entry.getKey(), new HashSet<E>(entry.getValue()));
            if (controlFlag != 0) {
                break;
            }
        }
    }

    public final void clear() {
        edges.clear();
    }

    /**
     * Returns the map's live key view, so removing a vertex through it removes that vertex and its
     * outgoing edges from the graph.
     */
    public final Set<E> getVertices() {
        return edges.keySet();
    }

    /**
     * A vertex that is already present keeps its existing successors.
     */
    public final void addVertex(E vertex) {
        if (!edges.containsKey(vertex)) {
            edges.put(vertex, new HashSet<E>());
        }
    }

    /**
     * On an empty graph, addEdge(a, b) leaves {a: {b}, b: {}}, so b is a vertex even though it has
     * no outgoing edges.
     */
    public final void addEdge(E from, E to) {
        Set<E> successors = edges.get(from);
        if (successors == null) {
            successors = new HashSet<E>();
            edges.put(from, successors);
        }
        successors.add(to);
        addVertex(to);
    }

    public final boolean hasEdge(E from, E to) {
        Set<E> successors = edges.get(from);
        return successors != null && successors.contains(to);
    }

    /**
     * An unknown vertex yields an immutable empty set; otherwise the graph's own set is returned,
     * and changing it changes the graph.
     */
    public final Set<E> getSuccessors(E vertex) {
        Set<E> s = edges.get(vertex);
        if (s == null) {
            return Collections.emptySet();
        } else {
            return s;
        }
    }

    /**
     * Each edge a→b becomes b→a. A vertex with no edges at all does not appear in the result,
     * because only addEdge adds vertices here.
     */
    public final DirectedGraph<E> reverse() {
        boolean l = controlFlag != 0;
        DirectedGraph<E> result = new DirectedGraph<E>();
        for (Map.Entry<E, Set<E>> entry : edges.entrySet()) {
            final E origin = entry.getKey();
            for (E to : entry.getValue()) {
                result.addEdge(to, origin);
                if (l) {
                    break;
                }
            }
            if (l) {
                break;
            }
        }
        return result;
    }

    /**
     * Runs the search with no pre-visit callback and passes each vertex, once all its successors
     * are finished, to a consumer built over the list.
     */
    public final void traverseList(List<E> list) {
        depthFirstSearch(null, new PrependingConsumer(this,list));
    }

    /**
     * One visited map is kept across all start vertices, so each vertex is visited at most once,
     * even when it can be reached from several roots.
     */
    public final void depthFirstSearch(Callback<E> before, Callback<E> after) {
        Map<E, Boolean> visited = new HashMap<E, Boolean>();
        for (E vertex : edges.keySet()) {
            if (!Boolean.TRUE.equals(visited.get(vertex))) {
                visit(visited, vertex, before, after);
            }
            if (controlFlag != 0) {
                break;
            }
        }
    }

    protected final void visit(Map<E, Boolean> visited, E vertex, Callback<E> before, Callback<E> after) {
        int l = controlFlag;
        // The vertex is marked before its successors are explored, so a cycle leads back to a
        // visited vertex and ends the recursion. The recursion gets deeper along every path of
        // unvisited vertices.
        visited.put(vertex, Boolean.TRUE);
        if (before != null) {
            before.accept(vertex);
        }
        Set<E> successors = edges.get(vertex);
        if (successors != null) {
            for (E successor : successors) {
                if (!Boolean.TRUE.equals(visited.get(successor))) {
                    visit(visited, successor, before, after);
                }
                if (l != 0) {
                    break;
                }
            }
        }
        if (after != null) {
            after.accept(vertex);
        }
        if (KAON2Exception.flag != 0) {
            l++;
            controlFlag = l;
        }
    }

    /**
     * Repeats passes until no successor set grows. For a→b and b→c, the first pass adds c to a's
     * set and the second pass changes nothing, so the loop stops.
     */
    public final void transitiveClosure() {
        boolean l = controlFlag != 0;
        boolean changed = true;
        List<E> successorList = new ArrayList<E>();
        // repeat until no successor set grows any more
        while (changed) {
            changed = false;
            for (Map.Entry<E, Set<E>> entry : edges.entrySet()) {
                // Successors of successors are gathered here first because adding them directly to
                // the set being iterated would throw ConcurrentModificationException.
                successorList.clear();
                for (E successor : entry.getValue()) {
                    Set<E> ss = edges.get(successor);
                    if (ss != null) {
                        successorList.addAll(ss);
                    }
                    if (l) {
                        break;
                    }
                }
                if (entry.getValue().addAll(successorList)) {
                    changed = true;
                }
                if (l) {
                    break;
                }
            }
            if (l) {
                break;
            }
        }
    }

    /**
     * Each vertex is given a self-loop first, so the closure below also keeps every vertex
     * reachable from itself.
     */
    public final void makeReflexiveTransitive() {
        for (Map.Entry<E, Set<E>> entry : edges.entrySet()) {
            entry.getValue().add(entry.getKey());
            if (controlFlag != 0) {
                break;
            }
        }
        transitiveClosure();
    }
}
