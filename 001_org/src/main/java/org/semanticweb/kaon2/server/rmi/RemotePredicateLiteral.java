package org.semanticweb.kaon2.server.rmi;

import java.rmi.RemoteException;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;
import org.semanticweb.kaon2.Head;
import org.semanticweb.kaon2.PredicateSource;

/**
 * Client-side source of a predicate held by a remote ontology.
 **/
public class RemotePredicateLiteral implements PredicateSource {
    static {
      char[] _data = "".toCharArray();

      for (int _i=0,_length=_data.length; _i<_length; ++_i) {
        switch (_i % 5) {
          case 0:
            _data[_i] ^= 2;
            break;
          case 1:
            _data[_i] ^= 19;
            break;
          case 2:
            _data[_i] ^= 35;
            break;
          case 3:
            _data[_i] ^= 24;
            break;
          default:
            _data[_i] ^= 12;
        }
      }

      errorMessage = new String(_data).intern();
    }

    /**
     * The predicate of this literal.
     **/
    protected final Predicate predicate;

    /**
     * The negation flag taken from the predicate descriptor.
     **/
    protected final boolean negated;

    /**
     * The position taken from the predicate descriptor.
     **/
    protected final int position;

    /**
     * The optional flag taken from the predicate descriptor.
     **/
    protected final boolean optional;

    /**
     * The parent ontology.
     **/
    final RemoteOntology ontology;

    /**
     * Construct a remote predicate literal.
     *
     * @param ontology the parent ontology.
     * @param predicate the predicate.
     * @param descriptor the predicate descriptor.
     **/
    public RemotePredicateLiteral(RemoteOntology ontology, Predicate predicate, PredicateDescriptor descriptor) {
        this.ontology = ontology;
        this.predicate = predicate;
        negated = descriptor.negated;
        position = descriptor.position;
        optional = descriptor.optional;
    }

    // from the PredicateSource interface
    public Predicate getPredicate() {
        return predicate;
    }

    // from the PredicateSource interface
    public Head getHead() {
        return ontology;
    }

    // from the PredicateSource interface
    public boolean isFlagged() {
        return negated;
    }

    // from the PredicateSource interface
    public int getCount() {
        return position;
    }

    // from the PredicateSource interface
    public boolean isCompiled() {
        return optional;
    }

    // from the PredicateSource interface
    public int rewriteLiteral(Literal literal, boolean[] arguments) throws KAON2Exception {
        try {
            return ontology.remote.rewriteLiteral(predicate,literal,arguments);
        }
        catch (RemoteException e) {
            throw new KAON2Exception(errorMessage,e);
        }
    }

	private static String errorMessage;
}
