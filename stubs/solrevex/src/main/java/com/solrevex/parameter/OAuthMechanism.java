// Stand-in for the SolreVex host core (not in this repository, served by no registry): the steps of an OAuth flow that a token parameter runs.
package com.solrevex.parameter;

public interface OAuthMechanism {

	/** Starts the flow; returns the address the user opens to grant access. */
	String startOAuth();

	/** Ends the flow with the code the user got; returns null on success, else an error text. */
	String endOAuth(String code);

	String getToken();

	boolean isOAuth2();
}
