/*
 * Tests the tree-kernel SVM of the relation extraction operators. Most tests build an operator
 * process as an XML string, hand it with the relation table to Jobs.run, and read the numbered
 * result ports back as IOContainer elements, with result 1 as element 0. The helper trees puts the
 * line tokenizer and the parse-tree preprocessing in front of the XML it is given, and svm builds
 * the learner's element, so each test adds only the learner or the validation and their
 * connections. The last two tests take the preprocessed example set out of the process and call
 * the kernels, the example builder and the learner directly.
 */
package com.solrevex.operator.ie;

import static com.solrevex.operator.ie.Jobs.connect;
import static com.solrevex.operator.ie.Jobs.read;
import static com.solrevex.operator.ie.Jobs.run;
import static com.solrevex.operator.ie.Jobs.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Model;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.stringkernel.JMySVMLearnerNLP;
import com.solrevex.operator.learner.stringkernel.svm.examples.SVMExamplesNLP;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.struct.tree.kernels.CSCTK;
import com.solrevex.operator.struct.tree.kernels.Composite;
import com.solrevex.operator.struct.tree.kernels.KernelNominal;
import com.solrevex.operator.struct.tree.kernels.LEK;
import com.solrevex.tools.OperatorService;

class SvmJobsTest {

	/** Each relation tree one batch, pruned to its path-enclosed tree; then the part after. */
	private static IOContainer trees(Path dir, String after) throws Exception {
		// The reader's output goes to B, which turns the tree column into the token attribute
		// treestring, and T parses treestring as a tree of type PT. The after string is placed
		// before the connections, so it may add operators and connect them to T's example set
		// output; the table content passed for r.csv is Jobs.RELATIONS.
		return run(dir, read("r.csv", ";", "relation")
				+ "<operator name='B' class='line_tokenizer'><parameter key='attributeName' value='false'/>"
				+ "<parameter key='optionalAttribute' value='tree'/><parameter key='new token-name' value='treestring'/></operator>"
				+ "<operator name='T' class='ParseTreePreprocessing_'><parameter key='valueAttribute' value='treestring'/>"
				+ "<parameter key='parseTreeType' value='PT'/></operator>" + after
				+ connect("Read", "output", "B", "example set input") + connect("B", "example set output", "T", "example set input"),
				"r.csv", Jobs.RELATIONS);
	}

	/**
	 * kernel_type picks the kernel by its display name, and extra is spliced in as further
	 * parameter elements. kernel_tree_attribute is always structID, the attribute the learner's
	 * examples need, as the structID removal in the kernel test shows.
	 */
	private static String svm(String kernelType, String extra) {
		return "<operator name='SVM' class='jmysvm_learner_nlp'><parameter key='kernel_tree_attribute' value='structID'/>"
				+ "<parameter key='kernel_type' value='" + kernelType + "'/>" + extra + "</operator>";
	}

	@Test
	void batchValidationOfTheTreeKernelSvmAveragesItsFolds(@TempDir Path dir) throws Exception {
		// X = 10 is more than the 8 batches: each batch is a fold of its own
		for (String x : new String[] { "3", "10" }) {
			// The first inner process trains the SVM on the training port and passes the model
			// out. The second applies the model to the test set and feeds the performance to
			// averagable 1, which V averages over its folds and passes on to result 1.
			IOContainer results = trees(dir, "<operator name='V' class='splitted_x_batch_validation'><parameter key='X' value='" + x + "'/>"
					+ "<process>" + svm("Context Sensitive CTK", "") + "<connect from_port='training' to_op='SVM' to_port='training set'/>"
					+ "<connect from_op='SVM' from_port='model' to_port='model'/></process>"
					+ "<process><operator name='A' class='apply_model'/><operator name='P' class='performance'/>"
					+ "<connect from_port='model' to_op='A' to_port='model'/><connect from_port='test set' to_op='A' to_port='unlabelled data'/>"
					+ connect("A", "labelled data", "P", "labelled data") + "<connect from_op='P' from_port='performance' to_port='averagable 1'/>"
					+ "</process></operator>" + connect("T", "example set output", "V", "training")
					+ connect("V", "averagable 1", null, "result 1"));
			PerformanceVector performance = (PerformanceVector) results.getElementAt(0);
			// An average of 1.0 with variance 0.0 means every fold scored 1.0 on the main
			// criterion. x is the failure message, so a failure shows which fold count broke.
			assertEquals(1.0, performance.getMainCriterion().getAverage(), x);
			assertEquals(0.0, performance.getMainCriterion().getVariance(), x);
		}
	}

	@Test
	void theLearnerGivesAModelAndItsXiAlphaEstimate(@TempDir Path dir) throws Exception {
		// estimate_performance opens the estimated performance port. The three result ports give
		// the model, the estimate and the example set the learner passes on, as elements 0 to 2.
		IOContainer results = trees(dir, svm("Context Sensitive CTK", "<parameter key='estimate_performance' value='true'/>")
				+ connect("T", "example set output", "SVM", "training set") + connect("SVM", "model", null, "result 1")
				+ connect("SVM", "estimated performance", null, "result 2") + connect("SVM", "exampleSet", null, "result 3"));
		Model model = (Model) results.getElementAt(0);
		PerformanceVector estimate = (PerformanceVector) results.getElementAt(1);
		assertEquals("xialpha_error", estimate.getMainCriterion().getName());
		// Applying the model adds a predicted label to the set from the learner's exampleSet port.
		// The loop then requires it to equal the relation column on every row, so the model must
		// fit its training data exactly.
		ExampleSet set = model.apply((ExampleSet) results.getElementAt(2));
		for (int i = 0; i < set.size(); i++) {
			assertEquals(value(set, i, "relation"), set.getExample(i).getValueAsString(set.getAttributes().getPredictedLabel()));
		}
	}

	@Test
	void compositeAndLinearKernelsLearnToo(@TempDir Path dir) throws Exception {
		// The same pipeline runs with two other kernel types, and each is expected to label rows 0
		// and 1 as located and other; the kernel name is the failure message.
		for (String kernel : new String[] { "Linear Feature Based K", "Composite Kernel" }) {
			IOContainer results = trees(dir, svm(kernel, "") + connect("T", "example set output", "SVM", "training set")
					+ connect("SVM", "model", null, "result 1") + connect("SVM", "exampleSet", null, "result 2"));
			ExampleSet set = ((Model) results.getElementAt(0)).apply((ExampleSet) results.getElementAt(1));
			assertEquals("located", set.getExample(0).getValueAsString(set.getAttributes().getPredictedLabel()), kernel);
			assertEquals("other", set.getExample(1).getValueAsString(set.getAttributes().getPredictedLabel()), kernel);
		}
	}

	@Test
	void treeKernelsCompareTheCandidatesOfSvmExamples(@TempDir Path dir) throws Exception {
		// With only a connection from T, the process returns the preprocessed example set itself
		// as result 1.
		ExampleSet set = (ExampleSet) trees(dir, connect("T", "example set output", null, "result 1")).getElementAt(0);
		// SVMExamplesNLP builds the learner's examples from the set and its label, so each kernel
		// can be called on one pair of examples at a time.
		SVMExamplesNLP examples = new SVMExamplesNLP(set, set.getAttributes().getLabel(), false);
		CSCTK csctk = new CSCTK();
		// rows 0 and 2 share all productions but the words, rows 0 and 1 only some
		double same = csctk.calculate_K(examples.get_example(0), examples.get_example(2));
		double other = csctk.calculate_K(examples.get_example(0), examples.get_example(1));
		// Both comparisons are strict: the near-identical pair must score above the partial match,
		// and the partial match must still score above zero.
		assertTrue(same > other && other > 0, same + " " + other);
		LEK lek = new LEK();
		lek.setParameters(false, true);
		// 13 node labels, NP twice: 11 + 2 * 2
		assertEquals(15.0, lek.calculate_K(examples.get_example(0), examples.get_example(0)));
		Composite composite = new Composite();
		// The linear combination with factor 0.5 is checked below to equal half the nominal kernel
		// plus half the CSCTK value for the same pair.
		composite.setParameters(new KernelNominal(), csctk, Composite.COMB_LINEAR, 0.5);
		double nominal = new KernelNominal().calculate_K(examples.get_example(0), examples.get_example(2));
		assertEquals(0.5 * nominal + 0.5 * same, composite.calculate_K(examples.get_example(0), examples.get_example(2)), 1e-12);
		// without the structID attribute there are no candidates, and the examples are not made
		set.getAttributes().remove(set.getAttributes().get("structID"));
		assertThrows(RuntimeException.class, () -> new SVMExamplesNLP(set, set.getAttributes().getLabel(), false));
	}

	@Test
	void aNominalLabelNeedsTwoValues(@TempDir Path dir) throws Exception {
		ExampleSet set = (ExampleSet) trees(dir, connect("T", "example set output", null, "result 1")).getElementAt(0);
		// Mapping a third string adds a third value to the nominal label's mapping without
		// changing any row.
		set.getAttributes().getLabel().getMapping().mapString("third");
		// The learner is created outside a process, so learn can be called directly on the set.
		JMySVMLearnerNLP learner = OperatorService.createOperator(JMySVMLearnerNLP.class);
		learner.setParameter("kernel_tree_attribute", "structID");
		UserError error = assertThrows(UserError.class, () -> learner.learn(set));
		// The test expects code 114 for a label with three mapped values.
		assertEquals(114, error.getCode());
	}
}
