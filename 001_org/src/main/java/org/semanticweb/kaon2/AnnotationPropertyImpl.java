package org.semanticweb.kaon2;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.AnnotationProperty;

/**
 * Represents an annotation property.
 * 
 */
public class AnnotationPropertyImpl extends AbstractDescription2 implements AnnotationProperty {
	private static final long serialVersionUID=1236009704462697590L;

	protected AnnotationPropertyImpl(String uri) {
		super(uri);
	}

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }
    
    public int getArity() {
        return 2;
    }
    
	protected static final InternPool<AnnotationPropertyImpl> pool=new InternPool<AnnotationPropertyImpl>();

	protected Object readResolve() {
		return pool.intern(this);
	}
    
    public static AnnotationPropertyImpl create(String uri) {
		return pool.intern(new AnnotationPropertyImpl(uri));
    }
    
    /**
     * Parses an object of this class from the specified tokenizer.
     * 
     * @param tokenizer the tokenizer
     * @param namespaces the namespaces
     * @return the object created from the tokenizer
     */
    public static AnnotationPropertyImpl parse(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        AbstractDescription.expectToken(tokenizer,StreamTokenizer.TT_WORD);
        AnnotationPropertyImpl element=create(namespaces.expandString(tokenizer.sval));
        AbstractDescription.nextToken(tokenizer);
        return element;
    }
}
