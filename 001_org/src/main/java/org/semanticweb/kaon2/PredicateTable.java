package org.semanticweb.kaon2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluatorContext;

/**
 * A table that maps keys to relation definitions.
 *
 * @see RelationDefinition
 */
public class PredicateTable implements Cloneable {
    /** The entries in the table. */
    protected Map<String,RelationDefinition> entries;
    /** The source signature. */
    protected final BindingHandler sourceSignature;
    /** The target signature. */
    protected final EqualityTester targetSignature;

    /**
     * Construct a new predicate table with the given source signature.
     *
     * @param sourceSignature the source signature.
     * @param targetSignature the target signature.
     * @param ancestorContext ancestor context.
     */
    public PredicateTable(BindingHandler sourceSignature,EqualityTester targetSignature,ExpressionEvaluatorContext ancestorContext) {
        this.sourceSignature=sourceSignature;
        this.targetSignature=targetSignature;
        entries=new HashMap<String,RelationDefinition>();
        setEntry(names[1],new TableDefinition(this.sourceSignature,ancestorContext));
    }

    /**
     * Clones the table. The clone gets its own copy of the entry map.
     *
     * @return a clone of this table.
     */
    @Override
    public Object clone() {
        try {
            PredicateTable clone=(PredicateTable)super.clone();
            clone.entries=new HashMap<String,RelationDefinition>(clone.entries);
            return clone;
        }
        catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    /**
     * Get the relation definition for the given key.
     *
     * @param key a key.
     * @return a relation definition.
     */
    public RelationDefinition getEntry(String key) {
        return (RelationDefinition)entries.get(key);
    }

    /**
     * Set the relation definition for the given key.
     *
     * @param key a key.
     * @param definition a relation definition.
     */
    public void setEntry(String key,RelationDefinition definition) {
        if (definition==null) {
            entries.remove(key);
            if (!stopEarly) return;
        }
        entries.put(key, definition);
    }

    /**
     * Get the entries in the table.
     *
     * @return an unmodifiable view of the entries in the table.
     */
    public Map<String,RelationDefinition> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    /**
     * Find a predicate source for a given atom.
     *
     * @param atom an atom.
     * @return the first predicate source that any relation definition returns for the given atom, or <code>null</code> if
     * none does.
     * @throws KAON2Exception if a relation definition fails to look up the atom.
     */
    public PredicateSource findAtom(Predicate atom) throws KAON2Exception {
        for (Iterator<RelationDefinition> i=entries.values().iterator();i.hasNext();) {
            RelationDefinition d=(RelationDefinition)i.next();
            PredicateSource source=d.getPredicateSource(atom);
            if (source!=null)
                return source;
            if (stopEarly) break;
        }
        return null;
    }

    /**
     * Get the source signature.
     *
     * @return the source signature.
     */
    public BindingHandler getSourceSignature() {
        return sourceSignature;
    }

    /**
     * Get the target signature.
     *
     * @return the target signature.
     */
    public EqualityTester getTargetSignature() {
        return targetSignature;
    }

    /**
     * Create a variable.
     *
     * @param index0 component 0 of the index.
     * @param index1 component 1 of the index.
     * @return a variable.
     */
    public static Variable createVariable(int index0,int index1) {
        return KAON2Manager.factory().variable(names[0]+index0+""+index1+"");
    }

    // Decodes an XOR-obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars=encoded.toCharArray();
        int i=0;
        do {
            int key;
            switch (i%5) {
                case 0: key=94; break;
                case 1: key=52; break;
                case 2: key=64; break;
                case 3: key=30; break;
                default: key=57; break;
            }
            chars[i]=(char)(chars[i]^key);
            i++;
        } while (i<chars.length);
        return new String(chars).intern();
    }

    public static boolean stopEarly=false;
    private static String[] names = { decode(""), decode("") };
}
