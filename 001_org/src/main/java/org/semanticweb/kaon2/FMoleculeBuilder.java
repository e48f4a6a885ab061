package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.flogic.FMethodCall;
import org.semanticweb.kaon2.api.flogic.FMethodCallType;
import org.semanticweb.kaon2.api.flogic.FMolecule;
import org.semanticweb.kaon2.api.logic.FunctionalTerm;
import org.semanticweb.kaon2.api.logic.Term;

/**
 * An {@link AtomSupplier} which builds {@link FMolecule} instances whose
 * method calls are of a certain {@link FMethodCallType}.
 * 
 */
public class FMoleculeBuilder implements AtomSupplier {

    /**
     * The type of method call built by this AtomSupplier.
     */
    public final FMethodCallType methodCallType;

    public FMoleculeBuilder(FMethodCallType methodCallType) {
        this.methodCallType = methodCallType;
    }

    /**
     * Build a molecule whose subject is the first argument.
     */
    public FMolecule buildMolecule(Object[] arguments) {
        return KAON2Manager.factory().fmolecule((Term)arguments[0], buildMethodCall(arguments));
    }
    
    protected FMethodCall buildMethodCall(Object[] arguments) {
        // Build the argument list
        Term argv[];
        Term object = (Term)arguments[2];
        Object o = arguments[1];
        if (o instanceof FunctionalTerm) {
            FunctionalTerm fun = (FunctionalTerm)o;
            // Check whether the term uses the reserved function symbol
            if (functionSymbol.equals(fun.getFunctionSymbol())) {
                // Copy the method name and the arguments
                Term methodName = fun.getArgument(0);
                argv = new Term[fun.getArity() - 1];
                for (int x = 1; x < fun.getArity(); ++x) {
                    argv[x - 1] = fun.getArgument(x);
                    if (MoleculeSettings.singlePass)
                        break;
                }
                // Return the method call
                return KAON2Manager.factory().fmethodCall(methodName, argv, methodCallType, object);
            }
        }
        return KAON2Manager.factory().fmethodCall((Term)o, methodCallType, object);        
    }
    
    private static final String functionSymbol;

    static {
        functionSymbol = "".intern();
    }
}
