/*
 * Finds cardinality-minimal diagnoses by running the external MiniSAT+ solver repeatedly on a
 * pseudo-Boolean problem built from the minimal inconsistent subsets. The problem minimises the
 * number of chosen ids, and each subset must contain at least one chosen id. After each optimum,
 * the solver's assignment is parsed into a diagnosis and a constraint is added that excludes
 * exactly that set. The loop stops at the count limit, when the solver reports no optimum, or when
 * an optimum grows larger than the first one.
 */
package com.solrevex.operator.owl.inference;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.owl.ErrPipeThread;
import com.solrevex.operator.owl.IntArrayList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MinimumDiagnosisGenerator extends Operator {

    private static final String PARAMETER_MINISAT_DIRECTORY = "MiniSAT+_directory";
    private static final String PARAMETER_NUMBER_OF_DIAGNOSES = "number_of_minimum_diagnoses";

    private static final String MINISAT_IN = "minisat.in";
    /**
     * Split on spaces into three tokens, with the first replaced by the absolute solver path; the
     * input file name stays relative and resolves in the working directory the process is started
     * in.
     */
    private static final String MINISAT_CMD = "minisat+ -a " + MINISAT_IN;

    private InputPort misListInput = getInputPorts().createPort("minimal inconsistent subsets",
            IntArrayList.class);

    private OutputPort diagListOutput = getOutputPorts()
            .createPort("minimum diagnoses");

    private OutputPort originalOutput = getOutputPorts()
            .createPort("original");

    public MinimumDiagnosisGenerator(OperatorDescription description) {
        super(description);
        getTransformer().addGenerationRule(diagListOutput, IntArrayList.class);
        getTransformer().addPassThroughRule(misListInput, originalOutput);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeDirectory(
				PARAMETER_MINISAT_DIRECTORY,
				"The directory in which the MiniSAT+ system locates. It is also used as the working directory.",
				false));

        types.add(new ParameterTypeInt(
				PARAMETER_NUMBER_OF_DIAGNOSES,
				"The number of cardinality-minimal diagnoses to be computed. "
						+ "If this value is zero, then all cardinality-minimal diagnoses will be computed.",
				0, Integer.MAX_VALUE, 0, false));

        return types;
    }

    // Computes minimum hitting sets by repeatedly invoking the external MiniSAT+ solver,
    // excluding each found diagnosis with an additional constraint.
    @Override
    public void doWork() throws OperatorException {
        IntArrayList misList = misListInput.getData(IntArrayList.class);
        // The objective sums one unit term per distinct id, for example "min: 1*x_2 1*x_5;", with
        // the term order following the HashSet.
        StringBuffer str = new StringBuffer("min:");

        Set<Integer> idSet = new HashSet<Integer>();
        for (int[] mis : misList.getIntArrayList()) {
            for (int id : mis) {
                idSet.add(id);
            }
        }
        for (int id : idSet) {
            str.append(" 1*x_")
                    .append(id);
        }
        str.append(';').append(Tools.getLineSeparator());

        // One constraint per subset, for example "1*x_2 1*x_5 >= 1;", requiring at least one of
        // its ids to be chosen.
        for (int[] mis : misList.getIntArrayList()) {
            for (int id : mis) {
                str.append("1*x_").append(id).append(' ');
            }
            str.append(">= 1;").append(Tools.getLineSeparator());
        }

        File workingDir = getParameterAsFile(PARAMETER_MINISAT_DIRECTORY);
        String[] minisatCmd = MINISAT_CMD.split(" ");
        minisatCmd[0] = workingDir.getAbsolutePath() + File.separator + minisatCmd[0];

        int nrOfSolutions = getParameterAsInt(PARAMETER_NUMBER_OF_DIAGNOSES);
        List<int[]> diagnoses = new ArrayList<int[]>();

        // Because blocking constraints are only ever added, each new optimum is at least as large
        // as the previous one, so the search ends at the first one larger than the first found.
        solving: while ((nrOfSolutions <= 0) || (diagnoses.size() < nrOfSolutions)) {
            checkForStop();
            Process proc = null;

            try {
                // The input file is rewritten on every round. Each earlier diagnosis adds a line
                // such as "-1*x_2 -1*x_5 -1*x_7 >= -2;" for {2,5,7}, so at most two of those ids
                // can be chosen together.
                PrintStream out = new PrintStream(new File(workingDir, MINISAT_IN));
                out.print(str);
                for (int[] diag : diagnoses) {
                    for (int id : diag) {
                        out.printf("-1*x_%d ", id);
                    }
                    out.print(">= -");
                    out.print(diag.length - 1);
                    out.println(";");
                }
                out.close();

                proc = Runtime.getRuntime().exec(minisatCmd, null, workingDir);
                // The error stream is handed to an ErrPipeThread started before stdout is read.
                ErrPipeThread errGobbler = new ErrPipeThread(proc.getErrorStream());
                errGobbler.start();

                BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String line;
				boolean foundSolution = false;
				while((line = in.readLine()) != null) {
					// Solver output is echoed to standard output as it is read.
					System.out.println(line);
					if(line.startsWith("s OPTIMUM FOUND")) {
						foundSolution = true;
					} else if(line.startsWith("v ")) {
						String[] atoms = line.substring(2).split(" ");
						List<Integer> idList = new ArrayList<Integer>(atoms.length);
						for(String atom : atoms) {
							// Only tokens starting with "x_" are kept, so a token such as "-x_4"
							// adds nothing and the diagnosis is the set of ids set to true.
							if(atom.startsWith("x_")) {
								idList.add(Integer.parseInt(atom.substring(2)));
							}
						}
						int[] diag = new int[idList.size()];
						for(int i=0; i<diag.length; i++) {
							diag[i] = idList.get(i);
						}
						// A larger optimum is no longer cardinality-minimal: the search ends without it.
						if(!diagnoses.isEmpty() && diag.length > diagnoses.get(0).length) {
							break solving;
						}
						diagnoses.add(diag);
					}
				}
				// Both lines are read before this decision, so their order in the output does not
				// matter; without an optimum line the search ends with what it has collected.
				if(foundSolution) {
					continue solving;
				} else {
					break solving;
				}
            } catch(Exception e) {
                e.printStackTrace();
                // Any failure, from writing the file to starting the process or parsing ids, ends
                // the operator with an OperatorException carrying the message.
                throw new OperatorException(e.getMessage());
            } finally {
                if (proc != null) {
                    // Runs on every round, including the breaks out of the loop, so no solver
                    // process is left behind.
                    proc.destroy();
                }
            }
        }
        diagListOutput.deliver(new IntArrayList(diagnoses));
        originalOutput.deliver(misList);
    }
}
