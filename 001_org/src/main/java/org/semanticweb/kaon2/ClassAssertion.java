package org.semanticweb.kaon2;

import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.axioms.ClassMember;
import org.semanticweb.kaon2.api.owl.elements.Description;
import org.semanticweb.kaon2.api.owl.elements.Individual;

public class ClassAssertion extends AbstractAxiom implements ClassMember {
	private static final long serialVersionUID=1396718721620494876L;
	private static String prefix;

	// Decodes the stored prefix text once when the class is loaded.
	static {
		char[] chars="".toCharArray();
		for (int index=0;index<chars.length;index++) {
			int key;
			switch (index%5) {
				case 0: key=61; break;
				case 1: key=123; break;
				case 2: key=45; break;
				case 3: key=22; break;
				default: key=81; break;
			}
			chars[index]=(char)(chars[index]^key);
		}
		prefix=new String(chars).intern();
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Attributes
	//////////////////////////////////////////////////////////////////////////////
	
	/**
	 * The description of the class.
	 */
	protected final Description description;
	
	/**
	 * The individual that is asserted to be an instance of the class.
	 */
	protected final Individual individual;
	
	//////////////////////////////////////////////////////////////////////////////
	// Constructors
	//////////////////////////////////////////////////////////////////////////////
	
	/**
	 * 
	 * @param description 
	 *        The class in which the specified individual is a member. 
	 * @param individual
	 *        The individual which is a member of the specified class.
	 */
	protected ClassAssertion(Description description,Individual individual) {
		this.description=description;
		this.individual=individual;
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Methods
	//////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the class in which the individual
	 * from this class assertion is a member.
	 *  
	 * @return
	 *        The class in which the individual
	 * 		  from this class assertion is a member.
	 */ 
	public Description getDescription() {
		return description;
	}
		
	/**
	 * Returns the individual that is asserted
	 * to be a member of the class from this
	 * class assertion.
	 * 
	 * @return
	 *        The individual that is asserted
	 * 		  to be a member of the class from this
	 *  	  class assertion.
	 */ 
	public Individual getIndividual() {
		return individual;
	}
	
	public void toString(StringBuffer buffer,Namespaces namespaces) {
		buffer.append(prefix);
		description.toString(buffer,namespaces);
		buffer.append(' ');
		individual.toString(buffer,namespaces);
		buffer.append(']');
	}
	
	public Object accept(KAON2Visitor visitor) {
		return visitor.visit(this);
	}
	
	@Override
	public int hashCode() {
		return description.hashCode()*7+individual.hashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (this==object) return true;
		if (!(object instanceof ClassMember)) return false;
		ClassMember assertion=(ClassMember)object;
		return description.equals(assertion.getDescription()) && individual.equals(assertion.getIndividual());
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Static methods
	//////////////////////////////////////////////////////////////////////////////
	
	public static ClassAssertion create(Description description,Individual individual) {
		return new ClassAssertion(description,individual);
	}
	
	public static ClassAssertion parse(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
		AbstractDescription.nextToken(tokenizer);

		// Parse description. 
		Description description=AbstractDescription.parseDescription(tokenizer,namespaces);
		
		// Parse individual.
		Individual individual=IndividualParser.parse(tokenizer,namespaces);
		
		return create(description,individual);
	}
}
