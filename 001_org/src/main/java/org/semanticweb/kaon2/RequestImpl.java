/*
 * Collects named query conditions and runs them against a session's evaluator, either for the
 * session alone or across every node the session lists. Each condition is stored under its
 * argument name, or under name[index] for one tuple position, and a sort comparator travels in the
 * same map under a reserved key. All methods synchronize on the request, and each evaluation holds
 * the session or node lock for its duration and releases it in a finally block.
 */
package org.semanticweb.kaon2;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Cursor;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Request;

public class RequestImpl<T>
      implements Request<T> {

    protected final ReasonerConfig session;
    /**
     * Setting the same key again replaces the earlier value.
     */
    protected final Map<String, IndexedAccess> conditions;

    public RequestImpl(ReasonerConfig session) {
        this.session = session;
        conditions = new HashMap<String, IndexedAccess>();
    }

    public synchronized Request<T> setCondition(String argumentName, Object value) {
        // A single value is wrapped in ValueHolder, whereas the multiple-value variants wrap their
        // array in ObjectTuple.
        conditions.put(argumentName, new ValueHolder(value));
        return this;
    }

    public synchronized Request<T> setConditionMultipleValues(String argumentName, Object... values) {
        conditions.put(argumentName, new ObjectTuple(values));
        return this;
    }

    public synchronized Request<T> setCondition(String argumentName, int tupleIndex, Object value) {
        // With argumentName "x" and tupleIndex 2 the key becomes x[2], so conditions on different
        // positions of one argument coexist.
        conditions.put(argumentName + '[' + tupleIndex + ']', new ValueHolder(value));
        return this;
    }

    public synchronized Request<T> setConditionMultipleValues(String argumentName, int tupleIndex, Object... values) {
        conditions.put(argumentName + '[' + tupleIndex + ']', new ObjectTuple(values));
        return this;
    }

    public synchronized Request<T> setSorting(Comparator<T> comparator) {
        // The comparator is stored as an ordinary condition under SORT, so a later call replaces
        // the earlier comparator.
        setCondition(SORT, comparator);
        return this;
    }

    public synchronized int size() throws KAON2Exception {
        // The key returned here must go back to releaseLock; the finally block does so even when
        // the evaluator throws.
        UniqueKey key = session.acquireLock(true, false);
        try {
            return session.evaluator.count(conditions);
        } finally {
            session.releaseLock(key);
        }
    }

    public synchronized Set<T> get() throws KAON2Exception {
        UniqueKey key = session.acquireLock(true, false);
        try {
            return session.evaluator.retrieve(conditions);
        } finally {
            session.releaseLock(key);
        }
    }

    public synchronized Set<T> get(int offset, int limit) throws KAON2Exception {
        UniqueKey key = session.acquireLock(true, false);
        try {
            return session.evaluator.retrieveRange(conditions, offset, limit);
        } finally {
            session.releaseLock(key);
        }
    }

    /**
     * Locks one node at a time and adds up the per-node counts, so an element reported by several
     * nodes is counted once per node.
     */
    public synchronized int sizeAll() throws KAON2Exception {
        int result = 0;
        for (ReasonerConfig node : session.getNodes()) {
            UniqueKey y = node.acquireLock(true, false);
            try {
                result += node.evaluator.count(conditions);
            } finally {
                node.releaseLock(y);
            }
        }
        return result;
    }

    public synchronized Set<T> getAll() throws KAON2Exception {
        // LinkedHashSet drops elements returned by more than one node and keeps first-seen order,
        // so its size can be smaller than sizeAll.
        Set<T> result = new LinkedHashSet<T>();
        for (ReasonerConfig node : session.getNodes()) {
            UniqueKey y = node.acquireLock(true, false);
            try {
                result.addAll(node.evaluator.retrieve(conditions));
            } finally {
                node.releaseLock(y);
            }
        }
        return result;
    }

    /**
     * Loads the full merged set and slices it in memory. The first loop skips offset elements and
     * the second takes up to limit - offset more, so limit acts as an end position: offset 2 and
     * limit 5 yield the third to fifth elements, and a limit at or below offset yields an empty
     * set.
     */
    public synchronized Set<T> getAll(int offset, int limit) throws KAON2Exception {
        Set<T> tmp = getAll();
        Set<T> result = new LinkedHashSet<T>();
        Iterator<T> i = tmp.iterator();
        int l = limit - offset;
        while (i.hasNext())
            if (offset-- <= 0)
                break;
            else
                i.next();
        while (i.hasNext())
            if (l-- <= 0)
                break;
            else
                result.add(i.next());
        return result;
    }

    public synchronized Cursor<T> openCursor() throws KAON2Exception {
        // Hands the cursor a copy of the map, so conditions set on this request afterwards leave
        // the open cursor unchanged; the condition values themselves are shared.
        return new CursorImpl<T>(this.session, new HashMap<String, IndexedAccess>(this.conditions));
    }

    /**
     * Lets code that builds its own condition map add a comparator under the same SORT key that
     * setSorting uses.
     */
    public static void addSortingCondition(Map<String, IndexedAccess> conditions, Comparator comparator) {
        conditions.put(SORT, new ValueHolder(comparator));
    }

    private static final String SORT;

    // Decodes the condition key used for sorting.
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        SORT = new String(chars).intern();
    }


}
