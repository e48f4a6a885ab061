/*
 * Support-vector prediction for tree-structure examples. The decision value is the bias plus, for
 * each stored example with nonzero alpha, that alpha times the kernel value between the stored
 * example and the input; the kernel receives SVMExampleNLP objects that carry a candidate
 * structure.
 */
package com.solrevex.operator.learner.stringkernel.svm;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExample;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;
import com.solrevex.operator.learner.functions.kernel.jmysvm.svm.SVMpattern;
import com.solrevex.operator.learner.stringkernel.svm.examples.SVMExampleNLP;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.RandomGenerator;

public class SVMpatternNLP extends SVMpattern {

    	public SVMpatternNLP() {
    	}
    	
        public SVMpatternNLP(Operator anOperator, Kernel theKernel, SVMExamples theExamples, ExampleSet theSolreVexExamples, RandomGenerator random) throws UndefinedParameterError {
                super(anOperator, theKernel, theExamples, theSolreVexExamples, random);
        }

        public double predict(SVMExample example) {
                // The cast throws ClassCastException unless the caller passes an SVMExampleNLP, so
                // the kernel always sees a candidate-bearing example.
                SVMExampleNLP exampleNLP = (SVMExampleNLP)example;
                double the_sum = the_examples.get_b();
                SVMExample sv_example   = null;
                double     alpha        = 0.0d;
                for (int i = 0; i < examples_total; i++) {
                        alpha = super.getAlphas()[i];
                        // Alphas within is_zero of zero on either side are skipped, so only
                        // support vectors contribute; for example, alphas 0.5, 0 and -0.2 add two
                        // kernel terms.
                        if (alpha > is_zero || alpha < -is_zero) {
                                sv_example  = the_examples.get_example(i);
                                the_sum += (alpha * the_kernel.calculate_K(sv_example, exampleNLP));
                        }
                }		
                return the_sum;
        }
    
}
