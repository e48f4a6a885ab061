package com.solrevex.operator.struct.tree.kernels;

import com.solrevex.example.table.struct.tree.AbstractKTreeNode;
import com.solrevex.example.table.struct.tree.KTreeNode;
import com.solrevex.operator.OperatorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Kernel on the flat, nominal features of a tree: its leaves, read in order as a vector of nominal
 * values. The kernel is the number of positions where both trees hold the same value.
 */
public class KernelNominal extends AbstractTreeKernel<AbstractKTreeNode> {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "KernelNominal";
	}

	public double kernel(AbstractKTreeNode t1, AbstractKTreeNode t2) throws OperatorException {
		if (t1 == null || t2 == null) {
			return 0;
		}
		List<String> f1 = leaves(t1, new ArrayList<String>());
		List<String> f2 = leaves(t2, new ArrayList<String>());
		double value = 0;
		for (int i = 0; i < Math.min(f1.size(), f2.size()); i++) {
			if (f1.get(i).equals(f2.get(i))) {
				value++;
			}
		}
		return value;
	}

	static List<String> leaves(KTreeNode node, List<String> result) {
		if (node.isLeaf()) {
			result.add(String.valueOf(node.getLabel()));
		}
		for (KTreeNode child : node.children()) {
			leaves(child, result);
		}
		return result;
	}

	public String getDistanceFormula(double[] x, String[] attributeNames) {
		return null;
	}
}
