/*
 * Models an existential restriction that ties a list of data properties jointly to one data range,
 * with instances kept in a shared intern pool. The static of and ofArray factories wrap the
 * properties in an ImmutableList and intern the new object. The parse method reads property names
 * and a range from a tokenizer and then builds the result through ofArray. The readResolve method
 * sends deserialized objects through the same pool. The NNF and simplification methods transform
 * the range and rebuild over the same properties, and the pool relies on equalsImpl and
 * computeHashCode.
 */
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.List;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Visitor;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.DataProperty;
import org.semanticweb.kaon2.api.owl.elements.DataRange;
import org.semanticweb.kaon2.api.owl.elements.DataSome;
import org.semanticweb.kaon2.api.owl.elements.Description;

/**
* Represents a many-valued some datatype restriction.
*/
public class DataSomeDescription extends AbstractDescription implements DataSome {
    private static final long SERIAL_VERSION=-1730289421471739476L;
    protected final DataRange dataRange;
    /**
     * The constructor stores the list as given; the public factories pass an ImmutableList wrapper
     * rather than the caller's list.
     */
    protected final List<DataProperty> dataProperties;

    protected DataSomeDescription(DataRange dataRange,List<DataProperty> dataProperties) {
        this.dataRange=dataRange;
        this.dataProperties=dataProperties;
    }

    public DataRange getDataRange() {
        return dataRange;
    }

    public List<DataProperty> getDataProperties() {
        return dataProperties;
    }

    public Object accept(KAON2Visitor visitor) {
        return visitor.visit(this);
    }

    public boolean isInNNF() {
        return dataRange.isInNNF();
    }

    public Description getNNF() {
        // Returning this when the range is already in NNF avoids building and interning an equal
        // object.
        if (isInNNF()) return this;
        return of(dataRange.getNNF(),dataProperties);
    }

    public Description getComplementNNF() {
        return DataSomeFactory.of(dataRange.getComplementNNF(),dataProperties);
    }

    public Description getSimplified() {
        return of(dataRange.getSimplified(),dataProperties);
    }

    public void toString(StringBuffer buffer,Namespaces namespaces) {
        buffer.append(SOME_INITIAL);
        for (DataProperty dp : dataProperties) {
            buffer.append(' ');
            dp.toString(buffer,namespaces);
        }
        buffer.append(' ');
        dataRange.toString(buffer,namespaces);
        buffer.append(']');
    }

    @Override
    protected int computeHashCode() {
        // The property list's hash is weighted by 7 before the range hash is added, so both parts
        // affect the result.
        return dataProperties.hashCode()*7+dataRange.hashCode();
    }

    @Override
    protected boolean equalsImpl(AbstractTerm o) {
        DataSomeDescription copy=(DataSomeDescription)o;
        // The range is compared by reference, so two restrictions are equal only when they share
        // the identical range object and have equal property lists.
        return dataRange==copy.dataRange && dataProperties.equals(copy.dataProperties);
    }

    protected Object readResolve() {
        // A deserialized object is passed through the same pool the factories use, so it can be
        // swapped for the pooled instance.
        return instances.intern(this);
    }

    protected static final InternPool<DataSomeDescription> instances=new InternPool<DataSomeDescription>();

    public static DataSomeDescription of(DataRange dataRange,List<DataProperty> dataProperties) {
        return instances.intern(new DataSomeDescription(dataRange,ImmutableList.wrap(dataProperties)));
    }

    public static DataSomeDescription ofArray(DataRange dataRange,DataProperty... dataProperties) {
        return instances.intern(new DataSomeDescription(dataRange,ImmutableList.wrapArray(dataProperties)));
    }

    private static final String MISSING_PROPERTY_MESSAGE=decode("");
    private static final String SOME_INITIAL=decode("");

    public static DataSomeDescription parse(StreamTokenizer tokenizer,Namespaces namespaces) throws KAON2Exception {
        nextToken(tokenizer);
        List<String> dataProperties=new ArrayList<String>();
        // Each consecutive word token is read as a property name and expanded against the
        // namespaces.
        while (tokenizer.ttype==StreamTokenizer.TT_WORD) {
            dataProperties.add(namespaces.expandString(tokenizer.sval));
            nextToken(tokenizer);
        }
        DataRange dataRange;
        // When the words run straight into ']', the last word names a datatype rather than a
        // property; for example, the words p, q, d followed by ']' give datatype d with arity 2
        // over properties p and q.
        if (tokenizer.ttype==']') {
            // A ']' with no word before it leaves no datatype name, so parsing fails.
            if (dataProperties.size()==0)
                throw new KAON2Exception(MISSING_PROPERTY_MESSAGE);
            dataRange=ArityDatatype.create(dataProperties.remove(dataProperties.size()-1),dataProperties.size());
        }
        else
            dataRange=DataRangeParser.parse(tokenizer,dataProperties.size(),namespaces);
        DataProperty[] result=new DataProperty[dataProperties.size()];
        for (int i=0;i<dataProperties.size();i++)
            result[i]=DataPropertyFactory.create(dataProperties.get(i));
        return ofArray(dataRange,result);
    }

    /** Reverses the XOR encoding of the string constants. */
    private static String decode(String encoded) {
        char[] chars=encoded.toCharArray();
        for (int i=0;i<chars.length;i++) {
            int key;
            // The key cycles through five values by position in the string.
            switch (i%5) {
                case 0: key=49; break;
                case 1: key=81; break;
                case 2: key=37; break;
                case 3: key=24; break;
                default: key=58; break;
            }
            chars[i]=(char)(chars[i]^key);
        }
        return new String(chars).intern();
    }

}
