package com.solrevex.operator.struct.tree.kernels;

import com.solrevex.example.table.struct.tree.AbstractKTreeNode;
import com.solrevex.example.table.struct.tree.NodeList;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExample;
import com.solrevex.operator.struct.tree.html.HTMLTreeNode;

import java.util.ArrayList;

/**
 * Tree kernel (CSCTK) summing the decayed matches of nodes with equal productions.
 */
public class CSCTK extends AbstractTreeKernel<AbstractKTreeNode> {

	/**
	 * Sums decayed matches of node pairs with equal productions.
	 */
	static final long serialVersionUID = -5808895722260456187L;
	
	/** Set debug mode */
	public static boolean debug = true;
	
	/** Centering parameter. */
	double sigma = 1.0;
	
	/** Decay factor. */
	double lambda = 0.4;
	
	/** Matching subsets to calculate. */
	int m = 1;	
	
	/** Minimum depth of nodes to be taken into account. */
	int minBelow = 1;	
	
	/** Penalty of not answered terminals. */
	double termPenalty = 1.0;
	
	/** Bonus for matching terminals. */
	double termBonus = 1.0;
	
	/** Use inverse shortest depth between terminals of the two trees */
	boolean useInverseDepth = false;
	
	public CSCTK() {
		// Printed at construction, so it always shows the default parameters.
		System.out.println( "Using Kernel: " + getName() );
	}
	
	/**
	 * Returns the name of this kernel.
	 * --> CSCTK[sigma=1.0,lambda=0.4,m=1,minBelow=1]
	 */
	public String getName() {
		StringBuffer s = new StringBuffer();
		s.append( "CSCTK[sigma=" + sigma + ",lambda=" + lambda + ",m=" + m );
		s.append( ",minBelow=" + minBelow );
		s.append( "]" );
		return s.toString();
	}
	
	/**
	 * Sums the delta values of all node pairs with equal productions,
	 * for every context size from 1 to m.
	 */
	public double kernel( AbstractKTreeNode t1, AbstractKTreeNode t2 ) throws OperatorException {
		double value = 0;
		if(t1 != null && t2 != null){
			
			// Each context size from 1 to m adds its own matches. With m < 1 the loop never runs
			// and the kernel is 0.
			for( int mValue = 1; mValue <= m; mValue++ ) {
				ArrayList<NodePair<AbstractKTreeNode>> nodePairs;
				nodePairs = evaluatePairSet( t1, t2, mValue );
				for( NodePair<AbstractKTreeNode> nodePair : nodePairs) {
					Double tempValue = delta( nodePair.getNode1(), nodePair.getNode2(), mValue );
					value += tempValue;
				}
			}
		    return value;		    
		}
		else{
			return 0.0;
		}
	}
	
	
	public double getSigma() {
		return sigma;
	}

	public void setSigma( double sigma ) {
		this.sigma = sigma;
	}

	public double getLambda() {
		return lambda;
	}

	public void setLambda( double lambda ) {
		this.lambda = lambda;
	}

	public int getM() {
		return m;
	}

	public void setM( int m ) {
		this.m = m;
	}

	public int getMinBelow() {
		return minBelow;
	}

	public void setMinBelow( int m ) {
		// Stores max(0, m), so minBelow is never negative after this call. For example, 3 gives 3
		// and -2 gives 0.
		minBelow = Math.max( 0, m );
	}

	public double getTermPenalty() {
		return termPenalty;
	}

	public void setTermPenalty(double termPenalty) {
		this.termPenalty = termPenalty;
	}

	public double getTermBonus() {
		return termBonus;
	}

	public void setTermBonus(double termBonus) {
		this.termBonus = termBonus;
	}

	public boolean isUseInverseDepth() {
		return useInverseDepth;
	}

	public void setUseInverseDepth(boolean useInverseDepth) {
		this.useInverseDepth = useInverseDepth;
	}

	/**
	 * Walks both sorted lists, advancing the side with the smaller production. On a tie, each node
	 * of the equal run in l1 is paired with the matching nodes of l2.
	 */
	private ArrayList<NodePair<AbstractKTreeNode>> evaluatePairSet( AbstractKTreeNode t1, AbstractKTreeNode t2, int mValue ) {
		ArrayList<NodePair<AbstractKTreeNode>> np = new ArrayList<NodePair<AbstractKTreeNode>>();
		try {
			NodeList l1 = t1.getProductionList( mValue );
			NodeList l2 = t2.getProductionList( mValue );
			AbstractKTreeNode n1 = (AbstractKTreeNode)l1.extract();
			AbstractKTreeNode n2 = (AbstractKTreeNode)l2.extract();
			while( n1 != null && n2 != null ) {
				if( n1.getProduction().compareTo( n2.getProduction() ) > 0 )
					n2 = (AbstractKTreeNode)l2.extract();
				else if( n1.getProduction().compareTo( n2.getProduction() ) < 0 )
	                n1 = (AbstractKTreeNode)l1.extract();
				else {
					AbstractKTreeNode first = n2;
					for( ; n1 != null && n2 != null && n1.getProduction().equals( n2.getProduction() ); n2 = first ) {
				    	for( ; n1 != null && n2 != null && n1.getProduction().equals( n2.getProduction() ); n2 = (AbstractKTreeNode)l2.get_next_elem() )
				    		np.add( new NodePair<AbstractKTreeNode>( n1, n2 ) );
				    	n1 = (AbstractKTreeNode)l1.extract();
				        l2.reset();
				    }
				}
			}
		} 
		catch( Exception e ) {
			
		}
		return np;
	}
	
	/**
	 * Calculates the match value of two nodes: lambda, multiplied by
	 * (sigma + delta of the children) for each child if the production lists are equal.
	 * 
	 * @param n1 the first node
	 * @param n2 the second node
	 * @param mValue the context size
	 * 
	 * @return a <code>double<code> containing the match value of the given nodes
	 */
	private double delta(AbstractKTreeNode n1, AbstractKTreeNode n2, int mValue) {
		// When the production lists differ, the result is lambda alone. Example with lambda 0.4,
		// sigma 1 and two children each returning 0.4: 0.4 * 1.4 * 1.4 = 0.784.
		double value = lambda;
		if( n1.getProductionList( mValue ).equals( n2.getProductionList(mValue) ) ) {
			if( n1.getDepthBelow() == 1 && n2.getDepthBelow() == 1 ) return value;
			// Children are matched by index over n1's count, so n2 needs at least as many
			// children.
			for( int i = 0; i < n1.children().size(); i++ ) {
				value *= (sigma + delta((AbstractKTreeNode)n1.getChild(i), (AbstractKTreeNode)n2.getChild(i), mValue));
			}
		}
		return value;
	}
	
	/**
	 * Counts the word ids common to the word vectors of two {@link HTMLTreeNode}s,
	 * divided by the word vector capacity of the first node.
	 * 
	 * @param n1 an instance of {@link HTMLTreeNode}
	 * @param n2 an instance of {@link HTMLTreeNode}
	 * 
	 * @return a <code>double<code> containing the share of common words
	 */
	@SuppressWarnings("unused")
	private double binaryWordVector(AbstractKTreeNode n1, AbstractKTreeNode n2){
		// Walks both arrays from the end, so both must be sorted ascending. Example: [1,3,5] and
		// [3,5,7] share 2 ids; with capacity 10 the result is 0.2. A capacity of 0 yields Infinity
		// or NaN.
		int[] s1 = ((HTMLTreeNode)n1).getWordVector();
		int[] s2 = ((HTMLTreeNode)n2).getWordVector();
		double result = 0;
		if( s1 != null && s2 != null ) {
			int c1 = s1.length - 1;
			int c2 = s2.length - 1;
			while( c1 >= 0 && c2 >= 0 ) {
				if( s1[c1] == s2[c2] ) {
					result++;
					c1--;
					c2--;
				} 
				else if( s1[c1] > s2[c2] ) {
					c1--;
				} 
				else if( s1[c1] < s2[c2] ) {
					c2--;
				}
			}
			return result / ((HTMLTreeNode)n1).getWvCapacity();
		}
		return result;
	}

	public String getDistanceFormula( double[] x, String[] attributeNames ) {
		return null;
	}
	
}
