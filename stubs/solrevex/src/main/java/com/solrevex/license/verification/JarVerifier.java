// Stand-in for the SolreVex host core (not in this repository, served by no registry): the check that classes come from signed jars. Nothing here is signed by the maker,
// so it always refuses.
package com.solrevex.license.verification;

import java.security.GeneralSecurityException;

public class JarVerifier {

	public static void verify(Class<?>... classes) throws GeneralSecurityException {
		throw new GeneralSecurityException("The jars of " + classes.length + " classes carry no valid signature.");
	}
}
