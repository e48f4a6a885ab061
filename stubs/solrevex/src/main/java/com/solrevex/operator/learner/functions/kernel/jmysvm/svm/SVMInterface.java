// Stand-in for the SolreVex host core (not in this repository, served by no registry): what the learners ask of an SVM.
package com.solrevex.operator.learner.functions.kernel.jmysvm.svm;

import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExample;
import com.solrevex.operator.learner.functions.kernel.jmysvm.examples.SVMExamples;
import com.solrevex.operator.learner.functions.kernel.jmysvm.kernel.Kernel;

public interface SVMInterface {

	void init(Kernel kernel, SVMExamples examples);

	void train();

	double predict(SVMExample example);

	double[] getAlphas();
}
