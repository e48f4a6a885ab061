package org.semanticweb.kaon2;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Variable;

/**
 * A class encapsulating the state of query components during their accumulation.
 *
 */
public class QueryBuilderState {
    
    /**
     * The namespaces to use in the query.
     */
    public final Namespaces namespaces;

    /**
     * The base URI to use in the query.
     */
    public URI baseUri = URI.create(QueryBuilderState.defaultBaseUri);
    
    /**
     * If is <tt>true</tt> the query should return only distinct results; <tt>false</tt> otherwise.
     */
    public boolean distinct;

    /**
     * If is <tt>true</tt> the results should be ordered.
     */
    public boolean ordered;

    /**
     * The list of variables to return in the query results.
     */
    public final List<Variable> resultVariables;
    
    /**
     * The label of the query.
     */
    public String label;

    /**
     * The rule representing the query, or <tt>null</tt>.
     */
    public Rule query;
    
    /**
     * The head atoms of the query, or <tt>null</tt>.
     */
    public ClauseLists head;
    
    /**
     * The body atoms of the query.
     */
    public final ClauseLists body;

    /**
     * The variables occurring in the query.
     */    
    public final List<Variable> variables;
    
    /**
     * The optionality flags of the query.
     */    
    public final List<Boolean> optionalFlags;
    
    /**
     * The limit of the query.
     */
    public int limit;
    
    /**
     * The offset of the query. 
     */
    public int offset;
    
    /**
     * Creates the state for accumulating query components.
     *
     * @param namespaces the namespaces to use in the query.
     */
    public QueryBuilderState(final Namespaces namespaces) {
        this.namespaces=namespaces;
        distinct=false;
        ordered=false;
        resultVariables=new ArrayList<Variable>();
        label=null;
        head=null;
        body=new ClauseLists();
        variables=new ArrayList<Variable>();
        optionalFlags=new ArrayList<Boolean>();
        limit=-1;
        offset=0;
    }

    private static String defaultBaseUri;
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 22;
                break;
            case 1:
                key = 18;
                break;
            case 2:
                key = 52;
                break;
            case 3:
                key = 98;
                break;
            default:
                key = 102;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        defaultBaseUri = new String(chars).intern();
    }
    
}
