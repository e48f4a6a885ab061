package com.solrevex.operator.owl;

import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.tools.Tools;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the result object of an ontology transformation. The tree is represented as a list of
 * taxonomy Nodes. Additionally the taxonomy offers several services like searching for resources.
 * Equivalent resources are mapped to the same node.
 * 
 */
public class Taxonomy extends ResultObjectAdapter {

	private static final long serialVersionUID = 5553506526052243960L;

	private List<TaxonomyNode> nodes;
	
	//Used for the longest distance computation
	private TaxonomyNode target;
	/**
	 * Set by getLongestDistance before each search and read by searchTarget. A value of -1 means
	 * the target was never reached.
	 */
	private int maxDistance;

	/** Initialize the nodes. It is assumed that these nodes are already sorted. */
	public Taxonomy(List<TaxonomyNode> sortedNodes) {
		nodes = sortedNodes;
	}

	/** Returns the sorted taxonomy nodes. */
	public List<TaxonomyNode> getNodes() {
		return nodes;		
	}


	/**
	 * Returns that node containing a resource with the given name. This may of course be a TaxonomyNode
	 * object consisting of more than one resource, e.g. equivalent object properties or concept expressions.
	 * if no such node exists, null is returned. Note that this is a linear look up.
	 */
	public TaxonomyNode getNode(String resource) {
		// Index 0 is checked here because the backward scan below stops before it. An empty list
		// skips to the scan, which then returns null.
		if(nodes.size() > 0 && foundResource(resource, nodes.get(0))) {
			return nodes.get(0);
		}
		int k = nodes.size() -1;
		while(k > 0 && !foundResource(resource, nodes.get(k))) {
			k--;
		}
		// k reaches 0 only when no node from the last index down to index 1 matched.
		if(k > 0) {
			return nodes.get(k);
		} else {
			return null;
		}
	}
	
	/** Helper method for getNode(String) */
	private boolean foundResource(String resource, TaxonomyNode node) {
		for(String res : node.getResources()) {
			if(res.equals(resource)) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Returns the number of steps on the shortest path from the given descendant up to the
	 * given ancestor. If both belong to the same node, 0 is returned. If there is
	 * no subsumption, -1 is returned.
	 */
	public int getShortestDistance(String descendant, String ancestor) {
		TaxonomyNode desNode = getNode(descendant);
		if(desNode == null) {
			return -1;
		}
		TaxonomyNode ancNode = getNode(ancestor);
		if(ancNode == null) {
			return -1;
		}
		int step = 0;
		Set<TaxonomyNode> ancNodes = new HashSet<TaxonomyNode>();
		Set<TaxonomyNode> newNodes = Collections.singleton(desNode);
		// Breadth-first walk upward. Each round moves the frontier one level, so the first round
		// whose frontier holds ancNode gives the shortest step count.
		while(newNodes.size() > 0) {
			if(newNodes.contains(ancNode)) {
				return step;
			}
			Set<TaxonomyNode> newAncNodes = new HashSet<TaxonomyNode>(ancNodes);
			for(TaxonomyNode node:newNodes) {
				newAncNodes.addAll(node.getDirectParents());
			}
			// Only nodes not reached in earlier rounds join the next frontier. A node reached by
			// two paths is expanded once, and the walk ends when no new ancestors appear.
			newNodes = new HashSet<TaxonomyNode>();
			for(TaxonomyNode node:newAncNodes) {
				//Provides distance for diamonds
				if(!ancNodes.contains(node)) {
					newNodes.add(node);
				}
			}
			ancNodes = newAncNodes;
			step++;
		}
		//If we reach this point, there is no subsumption, no matter what
		return -1;
	}

	/**
	 * Returns the number of steps on the longest path from the given descendant up to the
	 * given ancestor. This is most meaningful for trees, i.e. for hierarchies without
	 * diamonds. 
	 * If both belong to the same node, 0 is returned. If there is
	 * no subsumption, -1 is returned.
	 */
	public int getLongestDistance(String descendant, String ancestor) {
		TaxonomyNode desNode = getNode(descendant);
		if(desNode == null) {
			return -1;
		}
		TaxonomyNode ancNode = getNode(ancestor);
		if(ancNode == null) {
			return -1;
		}
		target = ancNode;
		maxDistance = -1;
		// Every upward path is followed, so with diamonds the work grows with the number of paths
		// rather than the number of nodes.
		searchTarget(desNode, 0);
		return maxDistance;
	}	
	
	/** Helper method for getLongestDistance(String,String) */
	private void searchTarget(TaxonomyNode node, int step) {
		// Reaching the target ends this path, and ancestors above it are not searched.
		if(node == target) {
			if(maxDistance < step) {
				maxDistance = step;
			}
		} else {
			for(TaxonomyNode parent:node.getDirectParents()) {
				searchTarget(parent, step+1);
			}
		}
	}	
	
	/** Returns the most specific nodes from the given set of nodes */
	public static Set<TaxonomyNode> getMostSpecific(Set<TaxonomyNode> nodes) {
		// Collects every proper ancestor of the given nodes and keeps the inputs that are not
		// among them. For {A, B} with B a parent of A, B lands in ancNodes and only {A} is
		// returned. An empty set gives an empty result.
		Set<TaxonomyNode> ancNodes = new HashSet<TaxonomyNode>();
		Set<TaxonomyNode> newNodes = nodes;
		while(newNodes.size() > 0) {
			Set<TaxonomyNode> newAncNodes = new HashSet<TaxonomyNode>(ancNodes);
			for(TaxonomyNode node:newNodes) {				
				newAncNodes.addAll(node.getDirectParents());
			}
			newNodes = new HashSet<TaxonomyNode>();
			for(TaxonomyNode node:newAncNodes) {
				//Provides distance for diamonds
				if(!ancNodes.contains(node) && !nodes.contains(node)) {
					// Input nodes were expanded in the first round, so they are recorded as
					// ancestors but not expanded again.
					newNodes.add(node);
				}
			}
			ancNodes = newAncNodes;
		}
		Set<TaxonomyNode> msNodes = new HashSet<TaxonomyNode>();
		for(TaxonomyNode node:nodes) {
			if(!ancNodes.contains(node)) {
				msNodes.add(node);
			}
		}
		return msNodes;
	}

	/** Returns the distance between the closest least common element */
	public int getDistance(String resource1, String resource2) {
		TaxonomyNode node1 = getNode(resource1);
		TaxonomyNode node2 = getNode(resource2);
		if(node1 == null || node2 == null) {
			return -1;
		}
		// Maps node1 and each of its ancestors to the shortest upward step count. A node is
		// recorded only when first reached, which in breadth-first order is its minimum depth.
		Map<TaxonomyNode,Integer> ancMap1 = new HashMap<TaxonomyNode,Integer>();
		int step = 0;
		ancMap1.put(node1, step);
		Set<TaxonomyNode> newNodes = Collections.singleton(node1);
		while(newNodes.size() > 0) {
			Set<TaxonomyNode> newAncNodes = new HashSet<TaxonomyNode>(ancMap1.keySet());
			for(TaxonomyNode node:newNodes) {
				newAncNodes.addAll(node.getDirectParents());
			}
			step++;
			newNodes = new HashSet<TaxonomyNode>();
			for(TaxonomyNode node:newAncNodes) {
				if(!ancMap1.containsKey(node)) {
					newNodes.add(node);
					ancMap1.put(node, step);
				}
			}	
		}
		// Same walk for node2.
		Map<TaxonomyNode,Integer> ancMap2 = new HashMap<TaxonomyNode,Integer>();
		step = 0;
		ancMap2.put(node2, step);
		newNodes = Collections.singleton(node2);
		while(newNodes.size() > 0) {
			Set<TaxonomyNode> newAncNodes = new HashSet<TaxonomyNode>(ancMap2.keySet());
			for(TaxonomyNode node:newNodes) {				
				newAncNodes.addAll(node.getDirectParents());
			}
			step++;
			newNodes = new HashSet<TaxonomyNode>();
			for(TaxonomyNode node:newAncNodes) {
				if(!ancMap2.containsKey(node)) {
					newNodes.add(node);
					ancMap2.put(node, step);
				}
			}						
		}		
		
		Set<TaxonomyNode> commons = new HashSet<TaxonomyNode>(ancMap1.keySet());
		commons.retainAll(ancMap2.keySet());
		// Only the lowest common ancestors are compared. If both nodes have parent C, the distance
		// is 1 + 1 = 2. If node2 lies two levels above node1, node2 itself is the lowest common
		// ancestor and the result is 2 + 0 = 2.
		Set<TaxonomyNode> msCommons = getMostSpecific(commons);
		
		// Stays -1 when the two nodes share no ancestor.
		int minDistance = -1;
		
		for(TaxonomyNode common:msCommons) {
			int distance = ancMap1.get(common).intValue();
			distance += ancMap2.get(common).intValue();
			if(minDistance < 0 || distance < minDistance) {
				minDistance = distance;
			}
		}
		
		return minDistance;
	}
	
	/** Produces a LISP-like string name. */
	@Override
	public String toString() {
		// One line per node, e.g. "(A (B)  (C D))" for node A with parent B and children C and D.
		// An empty side is written as NIL.
		StringBuffer result = new StringBuffer();
		for(int i = 0; i < nodes.size(); i++) {
			result.append('(');
			result.append(nodes.get(i));
			if(nodes.get(i).getDirectParents().size() != 0) {
				result.append(" (");
				result.append(nodes.get(i).getDirectParents().get(0));
				for(int j = 1; j < nodes.get(i).getDirectParents().size(); j++) {
					result.append(' ');
					result.append(nodes.get(i).getDirectParents().get(j));
				}
				result.append(") ");		
			} else {
				result.append(" NIL ");		
			}
			if(nodes.get(i).getDirectChildren().size() != 0) {
				result.append(" (");
				result.append(nodes.get(i).getDirectChildren().get(0));
				for(int j = 1; j < nodes.get(i).getDirectChildren().size(); j++) {
					result.append(' ');
					result.append(nodes.get(i).getDirectChildren().get(j));
				}
				result.append(')');		
			} else {
				result.append(" NIL");		
			}
			result.append(')');
			result.append(Tools.getLineSeparator());
		}
		return result.toString();
	}

}
