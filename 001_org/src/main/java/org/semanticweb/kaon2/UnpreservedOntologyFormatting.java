/*
 * Serves as the formatting of a reasoner session that keeps no source formatting. Queries report
 * that nothing is preserved, give empty namespaces and no axiom text, and every method that would
 * record a prefix, axiom text or whitespace throws a KAON2Exception carrying errorMessage. The
 * only working output is the pair of cursors built over the session.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.formatting.FormattingElementCursor;
import org.semanticweb.kaon2.api.formatting.OntologyFormatting;

public class UnpreservedOntologyFormatting implements OntologyFormatting {

	protected final ReasonerSession ontology;
	protected final String formatName;

    public static int count=0;

	private static String errorMessage;

	// Decodes the stored error message once when the class is loaded.
	static {
		char[] chars="".toCharArray();
		// Each character is XORed with a key picked by its position modulo 5, cycling through five
		// fixed keys; the interned result is shared by all the throwing methods.
		for (int index=0;index<chars.length;index++) {
			int key;
			switch (index%5) {
				case 0: key=34; break;
				case 1: key=98; break;
				case 2: key=5; break;
				case 3: key=23; break;
				default: key=32; break;
			}
			chars[index]=(char)(chars[index]^key);
		}
		errorMessage=new String(chars).intern();
	}

	public UnpreservedOntologyFormatting(ReasonerSession ontology,String formatName) {
		this.ontology=ontology;
		this.formatName=formatName;

	}

	public boolean formattingPreservationEnabled() throws KAON2Exception {
		return false;
	}

	/**
	 * Returns false for any axiom, matching formattingPreservationEnabled, which is why
	 * getAxiomText returns null rather than stored text.
	 */
	public boolean canPreserveFormattingForAxiom(Axiom axiom) {
		return false;
	}

	public Namespaces getNamespaces() throws KAON2Exception {
		return Namespaces.EMPTY_INSTANCE;
	}

	public String getFormatName() throws KAON2Exception {
		return formatName;
	}

	public String getAxiomText(Axiom axiom) throws KAON2Exception {
		return null;
	}

	public void registerNamespacePrefix(String namespacePrefix,String namespaceUri) throws KAON2Exception {
		throw new KAON2Exception(errorMessage);
	}

	public void setAxiomText(Axiom axiom,String category) throws KAON2Exception {
		throw new KAON2Exception(errorMessage);
	}

	public void addWhitespaceBefore(Axiom axiom,String whitespace) throws KAON2Exception {
		throw new KAON2Exception(errorMessage);
	}

	public void addWhitespaceAfter(Axiom axiom, String whitespace) throws KAON2Exception {
		throw new KAON2Exception(errorMessage);
	}

	public void deleteWhitespaceBefore(Axiom axiom) throws KAON2Exception {
		throw new KAON2Exception(errorMessage);
	}

	public void deleteWhitespaceAfter(Axiom axiom) throws KAON2Exception {
		throw new KAON2Exception(errorMessage);
	}

	/**
	 * Both cursors are NonPreservedAxiomsCursor over the session; this one passes no axiom class,
	 * while the non-preserved one passes Axiom.class.
	 */
	public FormattingElementCursor createPreservedAxiomsCursor() throws KAON2Exception {
		return new NonPreservedAxiomsCursor(ontology);
	}

	public FormattingElementCursor createNonPreservedAxiomsCursor() throws KAON2Exception {
		return new NonPreservedAxiomsCursor(ontology,Axiom.class);
	}

	/**
	 * Nothing is stored here, so there is nothing to reset.
	 */
	public void clear() throws KAON2Exception {
			// Do nothing.
	}

}
