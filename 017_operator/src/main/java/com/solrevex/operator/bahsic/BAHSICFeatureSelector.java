package com.solrevex.operator.bahsic;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelAnova;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelEpanechnikov;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelGaussianCombination;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelMultiquadric;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelNeural;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelPolynomial;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.KernelRadial;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Backward elimination by the Hilbert-Schmidt independence criterion (BAHSIC): starting from all
 * features, each step drops the features whose removal keeps the unbiased HSIC between the data
 * kernel K (kernel X over the remaining features) and the label kernel L (kernel Y over the label)
 * highest, until desired_features remain. A nominal label enters L as +1 for the positive value and
 * -1 otherwise when it is binominal, else as its value index. When kernel X parameters are to be
 * optimized, each step first sets the combination of the given values that maximizes the HSIC of
 * the remaining features. A feature's weight is its elimination rank: the first feature dropped
 * gets 1, later ones more, and the remaining ones all get one more than the last dropped.
 */
public class BAHSICFeatureSelector {

	private final ExampleSet exampleSet;
	private final Kernel kernelX;
	private final int kernelXType;
	private final Kernel kernelY;
	private final int desiredFeatures;
	private final double fractionEliminated;

	private final List<Attribute> attributes = new ArrayList<Attribute>();
	private final double[][] data;
	private final double[][] labelKernel;

	private Vector<Vector<Double>> parameterValues = new Vector<Vector<Double>>();
	private boolean optimize;

	private final List<Integer> remaining = new ArrayList<Integer>();
	private final List<Integer> eliminated = new ArrayList<Integer>();

	public BAHSICFeatureSelector(ExampleSet exampleSet, Kernel kernelX, int kernelXType, Kernel kernelY, int kernelYType,
			int desiredFeatures, double fractionEliminated) throws OperatorException {
		this.exampleSet = exampleSet;
		this.kernelX = kernelX;
		this.kernelXType = kernelXType;
		this.kernelY = kernelY;
		this.desiredFeatures = desiredFeatures;
		this.fractionEliminated = fractionEliminated;
		Attribute label = exampleSet.getAttributes().getLabel();
		if (label == null) {
			throw new OperatorException("BAHSIC needs a label.");
		}
		int m = exampleSet.size();
		if (m < 4) {
			throw new OperatorException("BAHSIC needs at least 4 examples, not " + m + ".");
		}
		for (Attribute attribute : exampleSet.getAttributes()) {
			remaining.add(attributes.size());
			attributes.add(attribute);
		}
		data = new double[m][attributes.size()];
		double[][] labels = new double[m][1];
		int i = 0;
		for (Example example : exampleSet) {
			for (int j = 0; j < attributes.size(); j++) {
				data[i][j] = example.getValue(attributes.get(j));
			}
			double value = example.getValue(label);
			if (label.isNominal() && label.getMapping().size() == 2) {
				value = value == label.getMapping().getPositiveIndex() ? 1.0 : -1.0;
			}
			labels[i++][0] = value;
		}
		labelKernel = kernelMatrix(kernelY, labels);
	}

	/** One list of values per kernel X parameter, in the order of the kernel's setter. */
	public void setParametersToOptimize(Vector<Vector<Double>> parameterValues, boolean optimize) {
		this.parameterValues = parameterValues;
		this.optimize = optimize;
	}

	/** Eliminates features until desired_features remain. */
	public void unbiasedBAHSIC() throws OperatorException {
		while (remaining.size() > desiredFeatures && !remaining.isEmpty()) {
			if (optimize) {
				optimizeKernelX();
			}
			int size = remaining.size();
			double[] hsicWithout = new double[size];
			for (int k = 0; k < size; k++) {
				List<Integer> subset = new ArrayList<Integer>(remaining);
				subset.remove(k);
				hsicWithout[k] = hsic(subset);
			}
			int count = (int) Math.ceil(fractionEliminated * size);
			count = Math.min(Math.max(count, 1), size - desiredFeatures);
			List<Integer> order = new ArrayList<Integer>();
			for (int k = 0; k < size; k++) {
				order.add(k);
			}
			// the feature whose removal leaves the highest dependence is the least needed
			order.sort((a, b) -> Double.compare(hsicWithout[b], hsicWithout[a]));
			List<Integer> dropped = new ArrayList<Integer>();
			for (int k = 0; k < count; k++) {
				dropped.add(remaining.get(order.get(k)));
			}
			eliminated.addAll(dropped);
			remaining.removeAll(dropped);
		}
	}

	private void optimizeKernelX() {
		int count = BAHSICOperator.PARAMETER_COUNT[kernelXType];
		if (count == 0 || parameterValues.size() < count) {
			return;
		}
		int[] index = new int[count];
		double[] best = null;
		double bestHsic = Double.NEGATIVE_INFINITY;
		while (true) {
			double[] values = new double[count];
			for (int p = 0; p < count; p++) {
				values[p] = parameterValues.get(p).get(index[p]);
			}
			setKernelXParameters(values);
			double value = hsic(remaining);
			if (best == null || value > bestHsic) {
				best = values;
				bestHsic = value;
			}
			int p = 0;
			while (p < count && ++index[p] == parameterValues.get(p).size()) {
				index[p++] = 0;
			}
			if (p == count) {
				break;
			}
		}
		setKernelXParameters(best);
	}

	private void setKernelXParameters(double[] v) {
		switch (kernelXType) {
			case BAHSICOperator.KERNEL_RADIAL:
				((KernelRadial) kernelX).setGamma(v[0]);
				break;
			case BAHSICOperator.KERNEL_POLYNOMIAL:
				((KernelPolynomial) kernelX).setDegree(v[0]);
				break;
			case BAHSICOperator.KERNEL_NEURAL:
				((KernelNeural) kernelX).setParameters(v[0], v[1]);
				break;
			case BAHSICOperator.KERNEL_ANOVA:
				((KernelAnova) kernelX).setParameters(v[0], v[1]);
				break;
			case BAHSICOperator.KERNEL_EPANECHNIKOV:
				((KernelEpanechnikov) kernelX).setParameters(v[0], v[1]);
				break;
			case BAHSICOperator.KERNEL_GAUSSIAN_COMBINATION:
				((KernelGaussianCombination) kernelX).setParameters(v[0], v[1], v[2]);
				break;
			case BAHSICOperator.KERNEL_MULTIQUADRIC:
				((KernelMultiquadric) kernelX).setParameters(v[0], v[1]);
				break;
			default:
				break;
		}
	}

	/** The unbiased HSIC of kernel X over the given features and the label kernel. */
	double hsic(List<Integer> features) {
		int m = data.length;
		double[][] points = new double[m][features.size()];
		for (int i = 0; i < m; i++) {
			for (int j = 0; j < features.size(); j++) {
				points[i][j] = data[i][features.get(j)];
			}
		}
		return unbiasedHsic(kernelMatrix(kernelX, points), labelKernel);
	}

	private static double[][] kernelMatrix(Kernel kernel, double[][] points) {
		int m = points.length;
		double[][] matrix = new double[m][m];
		for (int i = 0; i < m; i++) {
			for (int j = i + 1; j < m; j++) {
				matrix[i][j] = matrix[j][i] = kernel.calculate_K(points[i], points[j]);
			}
		}
		return matrix;
	}

	/**
	 * [tr(KL) + 1'K1 1'L1 / ((m-1)(m-2)) - 2/(m-2) 1'KL1] / (m(m-3)) for K and L with zero
	 * diagonals (kernelMatrix leaves the diagonal 0).
	 */
	static double unbiasedHsic(double[][] k, double[][] l) {
		int m = k.length;
		double trace = 0, sumK = 0, sumL = 0, rowProducts = 0;
		for (int i = 0; i < m; i++) {
			double rowK = 0, rowL = 0;
			for (int j = 0; j < m; j++) {
				trace += k[i][j] * l[i][j];
				rowK += k[i][j];
				rowL += l[i][j];
			}
			sumK += rowK;
			sumL += rowL;
			rowProducts += rowK * rowL;
		}
		return (trace + sumK * sumL / ((m - 1.0) * (m - 2.0)) - 2.0 / (m - 2.0) * rowProducts) / (m * (m - 3.0));
	}

	/** A copy of the example set with the remaining features only. */
	public ExampleSet computeExampleSetBest() {
		ExampleSet best = (ExampleSet) exampleSet.copy();
		for (int index : eliminated) {
			best.getAttributes().remove(attributes.get(index));
		}
		return best;
	}

	/** The elimination rank of each feature; the remaining ones share the highest. */
	public AttributeWeights computeWeights() {
		AttributeWeights weights = new AttributeWeights(exampleSet);
		for (int rank = 0; rank < eliminated.size(); rank++) {
			weights.setWeight(attributes.get(eliminated.get(rank)).getName(), rank + 1);
		}
		for (int index : remaining) {
			weights.setWeight(attributes.get(index).getName(), eliminated.size() + 1);
		}
		weights.setSource("BAHSIC");
		return weights;
	}
}
