package com.solrevex.operator.struct.tree.html;

import com.solrevex.example.table.struct.tree.AbstractKTreeNode;
import com.solrevex.example.table.struct.tree.KTreeNode;
import com.solrevex.example.table.struct.tree.NodeList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Node of a tree built from parsed HTML. It caches the production string and production list per
 * context size, so any later change to labels or children is not reflected in cached results.
 */
public class HTMLTreeNode extends AbstractKTreeNode {
	
	private String[] atts;
	
	private String[] attValues;
	
	private String text;
	
	private int wvCapacity;
	
	private int[] wordVector;
	
	/** Cached productions, indexed by context size 1..10 */
	private String[] production = new String[11];
	
	/** Cached production lists, indexed by context size 1..10 */
	private NodeList[] productionList = new NodeList[11];	
	
	private Double kernelValue;
	
	/** Liste aller Attribute **/
    private ArrayList<Attribute> attributes = new ArrayList<Attribute>();

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void addChild( KTreeNode c ) {
		super.addChild( c );
		// Every added child resets this node's own depth to 1.
		setDepth(1);
	}
	
	public void setDepth(int newDepth) {
		depth = newDepth;
	}
	

	public boolean isLeaf() {
		return children().size() == 0;
	}

	/**
	 * Walks the whole subtree, this node included, so a node without children returns a list
	 * containing itself.
	 */
	public ArrayList<KTreeNode> getLeafs() {
		ArrayList<KTreeNode> leafList = new ArrayList<KTreeNode>();
		Iterator<KTreeNode> iterator = iterator();
		while( iterator.hasNext() ) {
			KTreeNode child = iterator.next();
			if( child.isLeaf() ){
				leafList.add( child );
			}
		}
		return leafList;
	}	
	
	public Iterator<KTreeNode> iterator() {
		return new TreeIterator( this );
	}

	/**
	 * Pre-order walk appending ">label " for every descendant; the starting node's own label is
	 * not written.
	 */
	private StringBuilder getString( KTreeNode node, StringBuilder sb ) {
		List<KTreeNode> ch = node.children();
		if(ch.size() > 0) {
			for( KTreeNode n : ch ) {
				sb.append( ">" + n.getLabel() +" " );
				sb = getString( n, sb );
			}
		}
		return sb;
	}
	
	/**
	 * Shows at most the first 50 characters plus "...". A node without children prints "no
	 * content".
	 */
	public String toString() {
		StringBuilder treeString = new StringBuilder("");
		treeString = getString(this, treeString);
		if(treeString.length() > 0) {
			String out = treeString.toString();
			if(out.length() > 50) {
				return out.substring(0, 50) + "...";
			}
			else {
				return out;
			}
		}
		else {
			return "no content";
		}
	}

	public String toString2() {
	    StringBuilder treeString = new StringBuilder( getLabel() );
	    treeString.append(" [");
	    treeString.append(depthBelow);
	    treeString.append("] ");
	    if (depthBelow == 0) {
	    	// Attributes are printed only for nodes whose depthBelow is 0.
	    	for (Attribute attribute : attributes) {
	    		treeString.append(" ");
	    		treeString.append(attribute.getName());
	    		treeString.append("=");
	    		treeString.append(attribute.getValue());
	    	}
	    }
	    treeString.append("\n");
	    for( KTreeNode child : children() ) {
	        treeString.append(child.toString2());
	    }
	    return treeString.toString();
	}	
	
	/**
	 * Retrieve the production of this node with a context size of 1,
	 * i.e. the label of this node and the labels of its direct children.
	 */
	public String getProduction() {
		return getProduction(1);
	}

	/**
	 * Retrieve the production of the node with the specified context size.
	 * The production contains the labels of up to depth - 1 ancestors,
	 * the label of this node and the labels of its direct children.
	 * The result is cached per context size.
	 */
	public String getProduction( int depth ) {
		// depth is used directly as an array index, so values outside 0..10 throw. Example for
		// depth 3, ancestors A (grandparent) and B (parent), children x and y: "[[A][B][n[x y]]".
		if( production[depth] == null ) {
	        Stack<KTreeNode> parentStack = new Stack<KTreeNode>();
	        KTreeNode ancestor = this;
	        int m = depth;
	        // Context size 1 adds no ancestors. The climb stops early at the root, so a shallow
	        // node gets fewer than depth - 1 ancestors.
	        while( ( ancestor.getParent() != null ) && ( m > 1 ) ) {
	            ancestor = ancestor.getParent();
	            parentStack.push( ancestor );
	            m--;
	        }	        
	        //Reading the ancestor nodes from top down and appending the brackets to form a string
	        StringBuilder s = new StringBuilder( "[" );
	        // The stack reverses the upward walk so the topmost ancestor is written first.
	        while( !parentStack.isEmpty() ) {
	            ancestor = parentStack.pop();
	            s.append("[");
	            s.append(ancestor.getLabel());
	            s.append("]");
	        }
	        //appending the call node to the string
	        s.append("[");
	        s.append( getLabel() );
	        //appending all direct children of the current node
	        s.append("[");
	        for( int i = 0; i < children().size(); i++ ) {
	            if( i > 0 ) s.append(" ");
	            s.append( getChild( i ).getLabel() );
	        }
	        s.append("]]");
	        production[depth] = s.toString();
		}
		return production[depth];
	}

	/**
	 * Builds the production of this node with the specified context size without
	 * using or changing the cache, with a space before the list of children.
	 * The root argument is not used.
	 */
	public String getProduction( KTreeNode root, int depth ) {
		Stack<KTreeNode> parentStack = new Stack<KTreeNode>();
		KTreeNode ancestor = this;
        int m = depth;
        while( ( ancestor.getParent() != null ) && ( m > 1 ) ) {
            ancestor = ancestor.getParent();
            parentStack.push( ancestor );
            m--;
        }	        
		String cached = production[depth];
		production[depth] = "[";
		while(!parentStack.isEmpty()){
			ancestor = parentStack.pop();
			production[depth] = new StringBuilder(production[depth]).append("[").append(ancestor.getLabel()).append("]").toString();
		}
		production[depth] = new StringBuilder(production[depth]).append("[").append(getLabel()).toString();
		production[depth] = new StringBuilder(production[depth]).append(" [").toString();
		for(int i = 0; i < children().size(); i++) {
			if(i > 0) {
				production[depth] = new StringBuilder(production[depth]).append(" ").toString();
			}
			production[depth] = new StringBuilder(production[depth]).append(getChild(i).getLabel()).toString();
		}
		production[depth] = new StringBuilder(production[depth]).append("]]").toString();
		String result = production[depth];
		production[depth] = cached;
		return result;
	}

	public NodeList getProductionList() {
		return getProductionList( 1 );
	}
	
	public NodeList getProductionList( int cs ) {
		// Clamped to 1..10 so the cache index stays within the 11-slot array.
		if( cs < 1 ) cs = 1;
		if( cs > 10 ) cs = 10;
		// The list covers this node and all its descendants, keeping only non-leaf nodes whose
		// depth is at least cs - 1. For example, cs = 3 requires depth >= 2.
		if( productionList[cs] == null ) {
			NodeList pList = new NodeList();
			Iterator<KTreeNode> iterator = iterator();
			while( iterator.hasNext() ){
				KTreeNode node = iterator.next(); 
				if( !node.isLeaf() ) {
					if( node.getDepth() >= cs-1 ) {
						pList.add( node );
					}
				}
			}
			productionList[cs] = pList;
			// Sorting by production puts equal productions next to each other, which the ordered
			// pairing in CSCTK relies on.
			Collections.sort(productionList[cs], new TreeSortByProduction(cs));
		}
		// The cached list itself is never handed out; callers get the result of clone().
		return (NodeList)productionList[cs].clone();
	}
	
	/* ************************************************************************************
	 * ************************************************************************************
	 * ******************************  Tree iterator   **************************************
	 * ************************************************************************************
	 * ************************************************************************************ */
	
	private static class TreeIterator implements Iterator<KTreeNode> {

		/**
		 * Used as a stack: next() takes the last element and appends that node's children. The
		 * result is a depth-first walk that starts with the given node and visits the last child
		 * first.
		 */
		private LinkedList<KTreeNode> treeStack = new LinkedList<KTreeNode>();

		private TreeIterator( KTreeNode t ) {
			treeStack.add( t );
		}

		public boolean hasNext() {
			return !treeStack.isEmpty();
		}

		public KTreeNode next() {
			KTreeNode tr = treeStack.removeLast();
			treeStack.addAll( tr.children() );
			return tr;
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		public String toString() {
			return "TreeIterator";
		}
	}
	
	/**
	 * @return the kernelValue
	 */
	public Double getKernelValue() {
		return kernelValue;
	}

	/**
	 * @param kernelValue the kernelValue to set
	 */
	public void setKernelValue( Double kernelValue ) {
		this.kernelValue = kernelValue;
	}

	/**
	 * @return the atts
	 */
	public String[] getAtts() {
		return atts;
	}

	/**
	 * @param atts the atts to set
	 */
	public void setAtts(String[] atts) {
		this.atts = atts;
	}

	/**
	 * @return the attValues
	 */
	public String[] getAttValues() {
		return attValues;
	}

	public void setAttValues( String[] attValues ) {
		this.attValues = attValues;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the wordVector
	 */
	public int[] getWordVector() {
		return wordVector;
	}

	/**
	 * @param wordVector the wordVector to set
	 */
	public void setWordVector( int[] wordVector ) {
		this.wordVector = wordVector;
	}

	/**
	 * @return the wvCapacity
	 */
	public int getWvCapacity() {
		return wvCapacity;
	}

	/**
	 * @param wvCapacity the wvCapacity to set
	 */
	public void setWvCapacity(int wvCapacity) {
		this.wvCapacity = wvCapacity;
	}			
}
