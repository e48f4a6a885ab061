package org.semanticweb.kaon2.server.rmi;

import java.rmi.RemoteException;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.formatting.FormattingElementCursor;

/**
 * A formatting element cursor delegating to a remote cursor.
 **/
public class RemoteFormattingElementCursor implements FormattingElementCursor {
    static {
      char[] _data = "".toCharArray();

      for (int _i=0,_length=_data.length; _i<_length; ++_i) {
        switch (_i % 5) {
          case 0:
            _data[_i] ^= 50;
            break;
          case 1:
            _data[_i] ^= 46;
            break;
          case 2:
            _data[_i] ^= 2;
            break;
          case 3:
            _data[_i] ^= 95;
            break;
          default:
            _data[_i] ^= 50;
        }
      }

      errorMessage = new String(_data).intern();
    }

    /**
     * The remote cursor to the back-end.
     **/
    protected RemoteCursor2 remote;

    /**
     * The parent ontology of this element cursor.
     **/
    final RemoteOntology ontology;

    /**
     * Construct the remote element cursor.
     *
     * @param ontology the parent ontology.
     * @param remote the remote cursor to be encapsulated.
     **/
    public RemoteFormattingElementCursor(RemoteOntology ontology, RemoteCursor2 remote) {
        this.ontology = ontology;
        this.remote = remote;
    }

    // from the FormattingElementCursor interface
    public boolean afterLast() throws KAON2Exception {
		try {
		    return remote.afterLast();
		}
		catch (RemoteException e) {
		    throw new KAON2Exception(errorMessage,e);
		}
    }

    // from the FormattingElementCursor interface
    public boolean beforeFirst() throws KAON2Exception  {
		try {
		    return remote.beforeFirst();
		}
		catch (RemoteException e) {
		    throw new KAON2Exception(errorMessage,e);
		}
    }

    // from the FormattingElementCursor interface
    public void next() throws KAON2Exception {
		try {
		    remote.next();
		}
		catch (RemoteException e) {
		    throw new KAON2Exception(errorMessage,e);
		}
    }

    // from the FormattingElementCursor interface
    public void previous() throws KAON2Exception {
		try {
		    remote.previous();
		}
		catch (RemoteException e) {
		    throw new KAON2Exception(errorMessage,e);
		}
    }

    // from the FormattingElementCursor interface
    public void goToAxiom(Axiom axiom) throws KAON2Exception {
		try {
		    remote.goToAxiom(axiom);
		}
		catch (RemoteException e) {
		    throw new KAON2Exception(errorMessage,e);
		}
    }

    // from the FormattingElementCursor interface
    public void goToBeforeFirst() throws KAON2Exception {
		try {
		    remote.goToBeforeFirst();
		}
		catch (RemoteException e) {
		    throw new KAON2Exception(errorMessage,e);
		}
    }

    // from the FormattingElementCursor interface
    public void goToAfterLast() throws KAON2Exception {
		try {
		    remote.goToAfterLast();
		}
		catch (RemoteException e) {
		    throw new KAON2Exception(errorMessage,e);
		}
    }

    // from the FormattingElementCursor interface
    public void delete(boolean delete) throws KAON2Exception {
		try {
		    remote.delete(delete);
		}
		catch (RemoteException e) {
		    throw new KAON2Exception(errorMessage,e);
		}
    }

    // from the FormattingElementCursor interface
    public Axiom getCurrentAxiom() throws KAON2Exception {
		try {
		    return remote.getCurrentAxiom();
		}
		catch (RemoteException e) {
		    throw new KAON2Exception(errorMessage,e);
		}
    }

    // from the FormattingElementCursor interface
    public String getCurrentText() throws KAON2Exception {
		try {
		    return remote.getCurrentText();
		}
		catch (RemoteException e) {
		    throw new KAON2Exception(errorMessage,e);
		}
    }

    // from the FormattingElementCursor interface
    public void setCurrentText(String text) throws KAON2Exception {
		try {
		    remote.setCurrentText(text);
		}
		catch (RemoteException e) {
		    throw new KAON2Exception(errorMessage,e);
		}
    }

    // from the FormattingElementCursor interface
    public void close() throws KAON2Exception  {
		if (remote!=null) {
		    try {
				remote.close();
		    }
		    catch (RemoteException e) {
				throw new KAON2Exception(errorMessage,e);
		    }
		    finally {
				remote=null;
		    }
		}
    }

	private static String errorMessage;

    @Override
    protected void finalize() {
		try {
		    close();
		}
		catch (KAON2Exception e) {
		    // nothing to do here
		}
    }
}
