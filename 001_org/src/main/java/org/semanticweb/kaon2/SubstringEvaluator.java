/*
 * Substring builtin: the first argument gives the text, the second gives a begin index, and an
 * optional third gives a length. Argument values come from ExpressionParser.getTermValue, and the
 * result is wrapped as a constant from KAON2Manager. Errors raise KAON2Exception with a text from
 * messages: index 0 for a wrong argument count, 1 for a non-number index or length, and 2 for null
 * text.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluatorContext;

public class SubstringEvaluator extends CompositeEvaluator {
    /**
     * Three error texts built once by the static initializer; their indexes are fixed by how the
     * constructor and evaluate use them.
     */
    private static String[] messages;

	public SubstringEvaluator(ExpressionEvaluator... args) throws KAON2Exception {
        super(args);
        
        // Only two or three arguments are accepted; one or four fail here, at construction rather
        // than at evaluation.
        if (args.length<2 || args.length>3)
            throw new KAON2Exception(messages[0]);
    }
    
    @Override
    public Term evaluate(ExpressionEvaluatorContext context, Term[] params) throws KAON2Exception {
        Object input=ExpressionParser.getTermValue(arguments[0].evaluate(context,params));
        
        if (input==null)
            throw new KAON2Exception(messages[2]);
        
        // Any non-null value is accepted as text through toString, so a number such as 1234 is
        // treated as "1234".
        String inputStr=input.toString();
        
        Object num1=ExpressionParser.getTermValue(arguments[1].evaluate(context,params));
        
        if (!(num1 instanceof Number))
            throw new KAON2Exception(messages[1]);

        // Fractional numbers are truncated by intValue, so 2.9 gives a begin index of 2.
        int numBegin = ((Number)num1).intValue();
        
        String resultStr;
        

        if (arguments.length==2) {
            // With two arguments and ExpressionParser.flag zero, the result is the tail from
            // begin: "ontology" with 2 gives "tology". A begin index that is negative or past the
            // end makes String.substring throw.
            resultStr=inputStr.substring(numBegin);
            if (ExpressionParser.flag==0)
                return KAON2Manager.factory().constant(resultStr);
        }

        Object num2=ExpressionParser.getTermValue(arguments[2].evaluate(context,params));

        if (!(num2 instanceof Number))
            throw new KAON2Exception(messages[1]);
            
        int numLength=((Number)num2).intValue();
        // The end is begin plus length: "ontology" with 2 and 3 gives end 5 and "tol".
        int endPos=numBegin+numLength;
        // Only the upper end is clamped: length 10 from begin 2 gives 12, cut to 8, so the result
        // is "tology". A negative length leaves end below begin, and substring throws.
        if (endPos>inputStr.length())
            endPos=inputStr.length();
        
        resultStr=inputStr.substring(numBegin, endPos);
		
        return KAON2Manager.factory().constant(resultStr);
    }

	static {
		// Each of the three messages is built by XOR-ing its characters with a key that cycles
		// through five values by index, and is then interned.
		String[] decoded = new String[3];

        char[] chars = "".toCharArray();
        int index = 0;
        do {
            int key;
            switch(index %5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        } while (index < chars.length);
        decoded[0] = new String(chars).intern();

        chars = "".toCharArray();
        index = 0;
        do {
            int key;
            switch(index %5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        } while (index < chars.length);
        decoded[1] = new String(chars).intern();

        chars = "".toCharArray();
        index = 0;
        do {
            int key;
            switch(index %5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        } while (index < chars.length);
        decoded[2] = new String(chars).intern();

        messages = decoded;
    }
}
