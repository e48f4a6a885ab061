/*
 * Enumerates minimal hitting sets of conflict sets over numbered axioms, adding conflicts on
 * demand. A depth-first search extends a candidate set until it hits every known conflict, then
 * asks findMinimalConflictSet for a conflict that avoids the candidate's axioms. A null answer
 * makes the candidate a diagnosis; otherwise the new conflict is appended and the search continues
 * with it. Subclasses supply the three abstract hooks, and a false return from either handler ends
 * the search through the shared finished flag.
 */
package com.solrevex.operator.owl.debug;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;

import java.util.ArrayList;
import java.util.List;

public abstract class SatohExplainer {
    /**
     * Size of the absent array passed to findMinimalConflictSet, so every axiom number in a
     * candidate must lie below it.
     */
    protected int numAxiom;

    /**
     * Conflicts found so far, referred to by index; intersect searches them with binarySearch, so
     * each must be sorted ascending.
     */
    protected List<List<Integer>> conflicts;

    protected int numDiag;

    protected long startTime;

    protected boolean finished;

    protected Operator operator;

    public SatohExplainer(int nrOfAxioms, Operator op) {
        numAxiom = nrOfAxioms;
        operator = op;
    }

    /**
     * Starts from no known conflicts; this empty list becomes the list that conflicts grows into.
     */
    public List<List<Integer>> execute() throws ProcessStoppedException {
        return execute(new ArrayList());
    }

    public List<List<Integer>> execute(List<List<Integer>> conf) throws ProcessStoppedException {
        finished = false;
        startTime = System.currentTimeMillis();
        numDiag = 0;
        // The caller's list is used directly and grows in place, so any conflicts passed in act as
        // seeds.
        conflicts = conf;
        constructConflicts(0, new ArrayList<Integer>(), null);
        return conflicts;
    }

    public abstract boolean handleDiagnosis(List<Integer> diagnosis);

    public abstract boolean handleMinimalConflictSet(List<Integer> conflictSet);

    public abstract List<Integer> findMinimalConflictSet(boolean[] absent);

    public int getNumberOfDiagnoses() {
        return numDiag;
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * i is the next conflict index to check, mhs is the candidate set, and crit[j] lists the
     * conflicts whose only element in mhs is mhs.get(j).
     */
    private void constructConflicts(int i, List<Integer> mhs, List<Integer>[] crit) throws ProcessStoppedException {
        if (finished) {
            // a handler asked to stop the search
            return;
        }
        operator.checkForStop();
        // Every known conflict is hit, so the candidate is tested against the oracle.
        if (i == conflicts.size()) {
            boolean[] absent = new boolean[numAxiom];
            for (Integer num : mhs) {
                absent[num] = true;
            }

            List<Integer> newConf = findMinimalConflictSet(absent);
            if (newConf == null) {
                // mhs is a diagnosis
                numDiag++;
                finished = !handleDiagnosis(mhs);
                return;
            } else {
                conflicts.add(newConf);
                // No return here: control falls through so the new conflict, now at index i, is
                // handled at once.
                finished = !handleMinimalConflictSet(newConf);
            }
        }
        List<Integer> its = intersect(conflicts.get(i), mhs);
        // mhs already hits conflict i
        if (its.size() > 0) {
            List<Integer>[] newCrit = (List<Integer>[]) new ArrayList[mhs.size()];
            for (int j = 0; j < mhs.size(); j++) {
                newCrit[j] = new ArrayList<Integer>();
                newCrit[j].addAll(crit[j]);
                // An element becomes critical for conflict i only when it is the sole member of
                // mhs in that conflict; for example, mhs [2,5] and conflict [1,5] make 5 critical.
                if (its.size() == 1 && its.get(0) == mhs.get(j)) {
                    newCrit[j].add(i);
                }
            }

            constructConflicts(i + 1, mhs, newCrit);
        } else {
            // mhs does not hit conflict i: extend it by each element of the conflict
            List<Integer>[] newCrit = crit == null ? (List<Integer>[]) new ArrayList[1]
                    : (List<Integer>[]) new ArrayList[mhs.size() + 1];
            for (int j = 0; j <= mhs.size(); j++) {
                newCrit[j] = new ArrayList<Integer>();
            }
            // The added element is the only hit of conflict i, so i is its first critical
            // conflict.
            newCrit[mhs.size()].add(i);

            List<Integer> newMhs = new ArrayList<Integer>();
            for (int j = 0; j < conflicts.get(i).size() && !finished; j++) {
                newMhs.clear();
                if (crit != null) {
                    int k;
                    for (k = 0; k < mhs.size(); k++) {
                        newCrit[k].clear();
                        for (Integer num : crit[k]) {
                            // A conflict that also contains the new element no longer depends on
                            // element k alone.
                            if (conflicts.get(num).indexOf(conflicts.get(i).get(j)) < 0) {
                                newCrit[k].add(num);
                            }
                        }
                        // Element k would keep no critical conflict, so adding this element gives
                        // a non-minimal set and this branch is skipped.
                        if (newCrit[k].size() == 0) {
                            break;
                        }
                    }
                    if (k == mhs.size()) {
                        newMhs.addAll(mhs);
                        newMhs.add(conflicts.get(i).get(j));
                        constructConflicts(i + 1, newMhs, newCrit);
                    }
                } else {
                    newMhs.add(conflicts.get(i).get(j));
                    constructConflicts(i + 1, newMhs, newCrit);
                }
            }
        }
    }

    private static List<Integer> intersect(List<Integer> conf, List<Integer> mhs) {
        List<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < mhs.size(); i++) {
            if (binarySearch(conf, mhs.get(i))) {
                result.add(mhs.get(i));
            }
        }
        return result;
    }

    /**
     * Searches the half-open range [start,end) and returns false on an empty list.
     */
    private static boolean binarySearch(List<Integer> conf, int key) {
        int start = 0, end = conf.size();
        while (start < end) {
            int k = (start + end) >> 1;

            if (conf.get(k) == key) {
                return true;
            } else if (conf.get(k) < key) {
                start = k + 1;
            } else {
                end = k;
            }
        }
        return false;
    }

}
