/*
 * Turns a subject, predicate and object triple into a KAON2 literal, building terms through the
 * parser: one predicate, matched against the string table, yields a class-membership literal on
 * the subject, and any other predicate yields a two-argument untyped predicate literal. Invalid
 * inputs come back as parser-wrapped errors whose messages use the same table.
 */
package org.semanticweb.kaon2;

import java.net.URI;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.owl.elements.OWLClass;
import org.semanticweb.kaon2.api.reasoner.Query;

public class AtomLiteralFactory implements LiteralSource {
    final SyntaxParser parser;

    protected AtomLiteralFactory(SyntaxParser parser) {
        this.parser = parser;
    }

    public Literal toLiteral(Object subject,Object predicateUri,Object object) throws LiteralException {
        // The predicate must be a URI; anything else is rejected before its text is compared.
        if( !(predicateUri instanceof URI) ) 
            throw parser.wrapError(new KAON2Exception(strings[4]+predicateUri.toString()+strings[0]));
        String predicateName=predicateUri.toString();
        // Only a predicate whose text equals entry 1 of the table takes the class branch, and its
        // object must then be a URI whose text names the OWL class.
        if( strings[1].equals(predicateName) ) {
            if( !(object instanceof URI) ) 
                throw parser.wrapError(new KAON2Exception(strings[3]+object.toString()+strings[2]));
            String className=object.toString();
            OWLClass owlc=KAON2Manager.factory().owlClass(className);
            Term term=parser.toTerm(subject);
            return KAON2Manager.factory().literal(true,owlc,term);
        } else {
            // Arity 2 matches the two terms built below, with the subject first and the object
            // second.
            Query.UntypedPredicate predicate=new Query.UntypedPredicate(predicateName,2);
            Term[] terms=new Term[2];
            terms[0]=parser.toTerm(subject);
            terms[1]=parser.toTerm(object);
            return KAON2Manager.factory().literal(true,predicate,terms);
        }
    }

/**
 * The table is filled by the static initializer when the class loads, before any toLiteral call
 * can read it.
 */
private static String[] strings;
static {
String[] ds=new String[5];
ds[0]=decode("");
ds[1]=decode("");
ds[2]=decode("");
ds[3]=decode("");
ds[4]=decode("");
strings=ds;
}

// XOR every character with a repeating five-value key
private static String decode(String encoded) {
char[] cs=encoded.toCharArray();
int i=0;
do {
int key;
switch(i%5) {
case 0: key=12; break;
case 1: key=47; break;
case 2: key=110; break;
case 3: key=62; break;
default: key=31; break;
}
cs[i]^=key;
i++;
} while(i<cs.length);
// Interning makes equal decoded texts share one instance.
return new String(cs).intern();
}
}
