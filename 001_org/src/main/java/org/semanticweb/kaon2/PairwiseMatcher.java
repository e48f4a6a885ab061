/*
 * Keeps a matcher in step with axioms by inserting or deleting argument arrays holding one target
 * constant and the axiom, and optionally feeds pairs of targets from the same axiom to
 * pairVisitor. The single accessor pulls a set of targets from an axiom. matches probes the
 * matcher with a cursor, entails inserts and violates deletes, with each mirroring pair insertions
 * or deletions. release also disposes pairVisitor.
 */
package org.semanticweb.kaon2;

import java.util.Iterator;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;

public class PairwiseMatcher extends AxiomMatcher {

    protected final PairVisitor pairVisitor;
    /**
     * True uses every unordered pair, n(n-1)/2 calls for n targets; false uses only neighbours in
     * iteration order, n-1 calls. Example with a, b, c: ab, ac, bc versus ab, bc.
     */
    protected final boolean allPairs;

    public PairwiseMatcher(PairVisitor matcher, AxiomAccessor accessor, PairVisitor pairVisitor, boolean allPairs) {
        super(matcher,new AxiomAccessor[] { accessor });
        this.pairVisitor = pairVisitor;
        this.allPairs = allPairs;
    }

    @Override
    public boolean matches(Axiom axiom) {
        try {
            boolean bs[] = new boolean[] { true, true };
            Set<Object> set = (Set<Object>) accessors[0].extractTarget(axiom);
            // An empty target set answers false without opening a cursor.
            if (set.isEmpty()) return false;
            MetadataCursor cursor = matcher.createCursor(null,null,bs,null);
            Object[] args=cursor.getDefaults();
            // Only the first target in the set's iteration order is tested, so with several
            // targets the answer depends on that order.
            args[0] = toConstant(set.iterator().next());
            args[1] = axiom;
            cursor.open();
            try {
                // True when the cursor yields at least one row for the target and axiom.
                return !cursor.isExhausted();
            } finally {
                cursor.close();
            }
        } catch (KAON2Exception e) {
            // matches declares no KAON2Exception, so it is rethrown unchecked with errorMessage.
            throw new IllegalStateException(errorMessage,e);
        }
    }

    @Override
    public boolean violates(Axiom axiom) throws KAON2Exception {
        boolean n = AxiomAccessor.halted;
        Object[] args = new Object[2];
        Set<Object> set = (Set<Object>) accessors[0].extractTarget(axiom);
        boolean result = false;
        args[1] = axiom;
        for (Object obj : set) {
            args[0] = toConstant(obj);
            // result turns true if any single delete reports false; the remaining deletes still
            // run.
            if (!matcher.delete(args)) result = true;
            if (n) break;
        }
        if (pairVisitor != null)
            if (allPairs) {
                Object[] objs = set.toArray();
                for (int c1 = 0; c1 < objs.length; c1++) {
                    for (int c2 = c1 + 1; c2 < objs.length; c2++) {
                        args[0] = toConstant(objs[c1]);
                        // Overwrites the axiom slot, so pairs reuse the array only after the
                        // per-target phase is done.
                        args[1] = toConstant(objs[c2]);
                        pairVisitor.delete(args);
                        // When halted, returns after the first pair and skips the rest.
                        if (n) return result;
                    }
                    if (n) return result;
                }
            }
            else if (!set.isEmpty()) {
                Iterator<Object> i = set.iterator();
                Object last = i.next();
                while (i.hasNext()) {
                    Object cur = i.next();
                    args[0] = toConstant(last);
                    args[1] = toConstant(cur);
                    pairVisitor.delete(args);
                    if (n) return result;
                    last = cur;
                }
            }
        return result;
    }

    @Override
    public boolean entails(Axiom axiom) {
        boolean n = AxiomAccessor.halted;
        Object[] args = new Object[2];
        Set<Object> set = (Set<Object>) accessors[0].extractTarget(axiom);
        boolean result = false;
        args[1] = axiom;
        for (Object obj : set) {
            args[0] = toConstant(obj);
            // result turns true if any per-target insert returns true; the results of pair inserts
            // are ignored.
            if (matcher.insert(args)) result = true;
            if (n) break;
        }
        if (pairVisitor!=null)
            if (allPairs) {
                Object[] objs = set.toArray();
                for (int c1 = 0; c1 < objs.length; c1++) {
                    for (int c2 = c1 + 1; c2 < objs.length; c2++) {
                        args[0] = toConstant(objs[c1]);
                        args[1] = toConstant(objs[c2]);
                        pairVisitor.insert(args);
                        if (n) return result;
                    }
                    if (n) return result;
                }
            }
            else if (!set.isEmpty()) {
                Iterator<Object> i = set.iterator();
                Object last = i.next();
                while (i.hasNext()) {
                    Object cur = i.next();
                    args[0] = toConstant(last);
                    args[1] = toConstant(cur);
                    pairVisitor.insert(args);
                    if (n) return result;
                    last = cur;
                }
            }
        return result;
    }

    @Override
    public void release() {
        super.release();
        // A null pairVisitor needs no disposal.
        if (pairVisitor != null) pairVisitor.dispose();
    }

    private static String errorMessage;

    static {
        // XOR-decodes the message text
        char[] chars = "".toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0: key = 34; break;
                case 1: key = 119; break;
                case 2: key = 61; break;
                case 3: key = 70; break;
                default: key = 28; break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        errorMessage = new String(chars).intern();
    }

}
