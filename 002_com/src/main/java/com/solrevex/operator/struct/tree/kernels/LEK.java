package com.solrevex.operator.struct.tree.kernels;

import com.solrevex.example.table.struct.tree.AbstractKTreeNode;
import com.solrevex.example.table.struct.tree.KTreeNode;
import com.solrevex.operator.OperatorException;

import java.util.HashMap;
import java.util.Map;

/**
 * Linear feature based kernel: the features of a tree are the labels of its nodes. Binary: the
 * number of features both trees have; otherwise the dot product of the feature counts. Without
 * countAll, empty features (empty label or "null") are not counted.
 */
public class LEK extends AbstractTreeKernel<AbstractKTreeNode> {

	private static final long serialVersionUID = 1L;

	private boolean binary = true;

	private boolean countAll = true;

	public void setParameters(boolean binary, boolean countAll) {
		this.binary = binary;
		this.countAll = countAll;
	}

	public String getName() {
		return "LEK[binary=" + binary + ",countAll=" + countAll + "]";
	}

	public double kernel(AbstractKTreeNode t1, AbstractKTreeNode t2) throws OperatorException {
		if (t1 == null || t2 == null) {
			return 0;
		}
		Map<String, Integer> f1 = features(t1, new HashMap<String, Integer>());
		Map<String, Integer> f2 = features(t2, new HashMap<String, Integer>());
		double value = 0;
		for (Map.Entry<String, Integer> entry : f1.entrySet()) {
			Integer other = f2.get(entry.getKey());
			if (other != null) {
				value += binary ? 1 : entry.getValue() * other;
			}
		}
		return value;
	}

	private Map<String, Integer> features(KTreeNode node, Map<String, Integer> result) {
		String label = node.getLabel();
		if (countAll || (label != null && label.length() > 0 && !label.equals("null"))) {
			result.merge(String.valueOf(label), 1, Integer::sum);
		}
		for (KTreeNode child : node.children()) {
			features(child, result);
		}
		return result;
	}

	public String getDistanceFormula(double[] x, String[] attributeNames) {
		return null;
	}
}
