/*
 * Enumerates set-inclusion minimal diagnoses (minimal hitting sets) of a list of minimal
 * inconsistent subsets, given as int arrays of 1-based ids. doWork first groups the subsets into
 * parts whose members are linked by shared ids, then reorders each part's subsets so that ids
 * occurring in more subsets come first. It then runs a depth-first search over the parts in order,
 * keeping one hitting set per part in diagnosesInParts. Each time the last part completes, the
 * per-part sets are concatenated into one diagnosis. The count limit and the timeout stop the
 * search early, and the input list is passed on unchanged.
 */
package com.solrevex.operator.owl.inference;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.owl.IntArrayList;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MinimalDiagnosisGenerator extends Operator {

    private static final String PARAMETER_NUMBER_OF_DIAGNOSES = "number_of_minimal_diagnoses";

    private static final String PARAMETER_TIMEOUT_IN_SECONDS = "timeout_in_seconds";

    private InputPort misListInput = getInputPorts().createPort("minimal inconsistent subsets",
            IntArrayList.class);

    private OutputPort diagListOutput = getOutputPorts()
            .createPort("minimal diagnoses");

    private OutputPort originalOutput = getOutputPorts()
            .createPort("original");

    /**
     * Collected diagnoses, each the concatenation of one minimal hitting set per part; filled only
     * by composeDiagnosis calls in the search.
     */
    private List<int[]> diagnoses;
    /**
     * One list per part, holding cloned subsets whose elements are reordered by sortMISByWeights;
     * the search indexes subsets by their position in these lists.
     */
    private List<List<int[]>> misesInParts;
    /**
     * The current hitting set of each part, overwritten as the search backtracks and read only
     * when the last part finishes.
     */
    private int[][] diagnosesInParts;
    /**
     * Zero means no limit on the count; constructDiagnoses checks it on entry, so it is never
     * exceeded.
     */
    private int maxNrOfDiagnoses;
    private long timeoutInMS;
    private long startTimeMillis;

    public MinimalDiagnosisGenerator(OperatorDescription description) {
        super(description);
        getTransformer().addGenerationRule(diagListOutput, IntArrayList.class);
        getTransformer().addPassThroughRule(misListInput, originalOutput);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeInt(
				PARAMETER_NUMBER_OF_DIAGNOSES,
				"The number of (set-inclusion) minimal diagnoses to be computed. "
                + "If this value is zero, then all minimal diagnoses will be computed.",
				0, Integer.MAX_VALUE, 0, false));

        types.add(new ParameterTypeInt(
                PARAMETER_TIMEOUT_IN_SECONDS,
                "The timeout limit (in seconds) for computing all minimal diagnoses. "
                + "If this value is zero, then there is no timeout limit.",
                0, Integer.MAX_VALUE, 0, false));

        return types;
    }

    @Override
    public void doWork() throws OperatorException {
        maxNrOfDiagnoses = getParameterAsInt(PARAMETER_NUMBER_OF_DIAGNOSES);
        // The long literal makes the product long, so 30 seconds gives 30000 ms; zero turns the
        // timeout off.
        timeoutInMS = 1000l * getParameterAsInt(PARAMETER_TIMEOUT_IN_SECONDS);

        IntArrayList misList = misListInput.getData(IntArrayList.class);
        // Ids are treated as 1-based, with id n at index n-1, so the largest id sizes the label
        // and weight arrays.
        int maxID = getMaximumID(misList.getIntArrayList());

        //first partition the given misList
        computePartitions(misList.getIntArrayList(), maxID);

        //sort mises in parts according to weights
        sortMISByWeights(misList.getIntArrayList(), maxID);

        //construct diagnoses part-by-part
        diagnosesInParts = new int[misesInParts.size()][];
        diagnoses = new ArrayList<int[]>();
        startTimeMillis = System.currentTimeMillis();
        // With no parts, for example when every subset is empty, there is no part 0 to search, and
        // an empty diagnosis list is delivered.
        if(!misesInParts.isEmpty()) {
            constructDiagnoses(0, 0, new ArrayList<Integer>(), null);
        }
        diagListOutput.deliver(new IntArrayList(diagnoses));
        // The parts hold clones, so the subsets delivered here keep their original element order.
        originalOutput.deliver(misList);
    }

    /**
     * Labels each id with a part number until every subset's ids share one label, then groups the
     * subsets by that label. For {1,2},{3,4},{2,3}: the first pass gives ids 1 to 4 the labels
     * 1,1,1,3; the second pass relabels {3,4} to 1; the third pass changes nothing, so one part
     * results.
     */
    private void computePartitions(List<int[]> misList, int size) {
        int[] parts = new int[size];
        int maxID = 1; //partition id starts from 1 so that 0 can indicate un-assigned
        boolean updated = true;
        while (updated) {
            updated = false;
            for(int[] mis : misList) {
                if(mis.length <= 0) continue;
                
                //Assign the MIS to its appropriate part
                for(int i=0; i<mis.length; i++) {
                    // An id not seen before gets a fresh label, so each id has a nonzero label
                    // before the subset's minimum is taken.
                    if(parts[mis[i]-1] == 0) {
                        parts[mis[i]-1] = maxID++;
                    }
                }
                int minID = parts[mis[0]-1];
                boolean toChange = false;
                for(int i=1; i<mis.length; i++) {
                    if(minID != parts[mis[i]-1]) {
                        toChange = true;
                        if(minID > parts[mis[i]-1]) {
                            minID = parts[mis[i]-1];
                        }
                    }
                }
                // Only this subset's ids are relabeled, and other ids with the old label keep it,
                // so another full pass is needed until nothing changes.
                if(toChange) {
                    updated = true;
                    for(int i=0; i<mis.length; i++) {
                        parts[mis[i]-1] = minID;
                    }
                }
            }
        }

        //Detect and construct all the parts
        misesInParts = new ArrayList<List<int[]>>();
        // Maps a final label to its part index, with parts numbered in the order their first
        // subset appears.
        Map<Integer, Integer> partMap = new TreeMap<Integer, Integer>();
        for(int[] mis : misList) {
            if(mis.length <= 0) continue;
            
            Integer partID = partMap.get(parts[mis[0]-1]);
            if(partID == null) {
                partID = misesInParts.size();
                partMap.put(parts[mis[0]-1], partID);
                misesInParts.add(new ArrayList<int[]>());
            }
            // The clone keeps the in-place sorting below from reordering the caller's arrays.
            misesInParts.get(partID).add(mis.clone());
        }
        getLog().log("Computed " + misesInParts.size() + " partitions for " +
                     misList.size() + " minimal inconsistent subsets.");
    }

    //Sort the elements of every MIS in descending order of weight
    private void sortMISByWeights(List<int[]> misList, int size) {
        int[] weights = getWeights(misList, size);

        for(int i=0; i<misesInParts.size(); i++) {
            // A bubble sort by descending weight, with ties left in place; a pass without swaps
            // means the subset is sorted, so it moves on to the next subset.
            nextMis: for(int[] mis : misesInParts.get(i)) {
                for(int j=mis.length-1; j>0; j--) {
                    boolean swapped = false;
                    for(int k=0; k<j; k++) {
                        if(weights[mis[k]-1] < weights[mis[k+1]-1]) {
                            swapped = true;
                            int tmp = mis[k];
                            mis[k] = mis[k+1];
                            mis[k+1] = tmp;
                        }
                    }
                    if(!swapped) continue nextMis;
                }
            }
        }
    }

    /**
     * Counts how many subsets contain each id, so weights[n-1] is the occurrence count of id n.
     */
    private int[] getWeights(List<int[]> misList, int size) {
        int[] weights = new int[size];
        for(int[] mis : misList) {
            for(int i=0; i<mis.length; i++) {
                weights[mis[i]-1]++ ;
            }
        }
        return weights;
    }

    private int getMaximumID(List<int[]> misList) {
        int result = 0;
        for(int[] mis : misList) {
            for(int i=0; i<mis.length; i++) {
                if(mis[i] > result) {
                    result = mis[i];
                }
            }
        }
        return result;
    }

    /**
     * Depth-first search for minimal hitting sets of one part. mhs is the partial hitting set, and
     * crit[j] lists the indices of earlier subsets hit only by mhs[j]. An element whose list would
     * become empty is redundant, and that branch is pruned. The lists and mhs passed down are not
     * modified by the callee, so a caller can reuse them between branches.
     */
    private void constructDiagnoses(int partIndex, int misIndex, List<Integer> mhs, List<Integer>[] crit)
    throws ProcessStoppedException {
        // Checked on every call, so once the count or the time limit is reached, every pending
        // branch returns at once.
        if((maxNrOfDiagnoses > 0) && (diagnoses.size() >= maxNrOfDiagnoses)) {
            return;
        } else if((timeoutInMS > 0) && (System.currentTimeMillis() - startTimeMillis >= timeoutInMS)) {
            return;
        }

        checkForStop();

        // All subsets of this part are hit: mhs is copied out before moving on, because the caller
        // reuses the list for its next branch.
        if(misIndex == misesInParts.get(partIndex).size()) {
            diagnosesInParts[partIndex] = new int[mhs.size()];
            for(int j=0; j<mhs.size(); j++) {
                diagnosesInParts[partIndex][j] = mhs.get(j);
            }
            if(partIndex >= misesInParts.size()-1) {
                diagnoses.add(composeDiagnosis());
            } else {
                // Each minimal set of this part is combined with every minimal set of the
                // following parts, so the diagnoses are the cross product of the per-part results.
                constructDiagnoses(partIndex+1, 0, new ArrayList<Integer>(), null);
            }
            return;
        }

        int intersect;
        // myIntersect gives -1 if the subset is not hit, the single hitting element if exactly one
        // hits it, and -2 if several do.
        if((intersect = myIntersect(misesInParts.get(partIndex).get(misIndex), mhs)) != -1) {
            List<Integer>[] newCrit = new ArrayList[mhs.size()];
            for(int j=0; j<mhs.size(); j++) {
                // Ids are positive, so -2 matches no element, and a subset hit twice becomes
                // critical for none of them.
                if(intersect == mhs.get(j)) {
                    newCrit[j] = new ArrayList<Integer>(crit[j].size()+1);
                    newCrit[j].addAll(crit[j]);
                    newCrit[j].add(misIndex);
                } else {
                    newCrit[j] = crit[j];
                }
            }
            constructDiagnoses(partIndex, misIndex+1, mhs, newCrit);
            return;
        }

        // crit is null only at the start of a part, where mhs is empty, so one slot for the new
        // element is enough.
        List<Integer>[] newCrit = (crit == null) ? new ArrayList[1] : new ArrayList[mhs.size()+1];
        for(int j=0; j<mhs.size(); j++) {
            newCrit[j] = new ArrayList<Integer>((crit == null) ? 1 : crit[j].size());
        }
        newCrit[mhs.size()] = new ArrayList<Integer>(1);
        // The newly added element is the only hitter of the current subset, so that subset is
        // critical for it.
        newCrit[mhs.size()].add(misIndex);
        List<Integer> newMhs = new ArrayList<Integer>(mhs.size()+1);

        // Branches on each element of the unhit subset in turn, heaviest first because of the
        // earlier sort.
        for(int j=0; j<misesInParts.get(partIndex).get(misIndex).length; j++) {
            newMhs.clear();
            if(crit != null) {
                int k;
                for(k=0; k<mhs.size(); k++) {
                    newCrit[k].clear();
                    for(Integer num : crit[k]) {
                        // A subset that also contains the new element is no longer hit only by
                        // mhs[k], so it is dropped from k's critical list.
                        if(indexOf(misesInParts.get(partIndex).get(num), misesInParts.get(partIndex).get(misIndex)[j]) < 0) {
                            newCrit[k].add(num);
                        }
                    }
                    // mhs[k] would lose every subset it alone hits, so the extended set could not
                    // be minimal and this element is skipped.
                    if(newCrit[k].size() == 0) {
                        break;
                    }
                }
                if(k == mhs.size()) {
                    newMhs.addAll(mhs);
                    newMhs.add(misesInParts.get(partIndex).get(misIndex)[j]);
                    constructDiagnoses(partIndex, misIndex+1, newMhs, newCrit);
                }
            } else {
                newMhs.add(misesInParts.get(partIndex).get(misIndex)[j]);
                constructDiagnoses(partIndex, misIndex+1, newMhs, newCrit);
            }
        }
    }

    /**
     * Concatenates the current per-part sets in part order, for example [3] and [1,5] give
     * [3,1,5].
     */
    private int[] composeDiagnosis() {
        int size = 0;
        for(int i=0; i<diagnosesInParts.length; i++) {
            size += diagnosesInParts[i].length;
        }
        int[] diag = new int[size];
        size = 0;
        for(int i=0; i<diagnosesInParts.length; i++) {
            for(int j=0; j<diagnosesInParts[i].length; j++) {
                diag[size++] = diagnosesInParts[i][j];
            }
        }
        return diag;
    }

    /**
     * Returns early with -2 on the second match, since the caller only needs to tell zero, one or
     * several hitting elements apart.
     */
    private int myIntersect(int[] mis, List<Integer> mhs) {
        int result = -1;
        for(int i=0; i<mhs.size(); i++) {
            if(indexOf(mis, mhs.get(i)) >= 0) {
                if(result >= 0) {
                    return -2;
                } else {
                    result = mhs.get(i);
                }
            }
        }
        return result;
    }

    private int indexOf(int[] mis, int key) {
        for(int i=0; i<mis.length; i++) {
            if(mis[i] == key) {
                return i;
            }
        }
        return -1;
    }
}
