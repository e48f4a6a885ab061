// Stand-in for the SolreVex host core (not in this repository, served by no registry): the steps of an OAuth sign-in that the host's OAuth dialog drives: start gives the URL the user opens,
// end takes the code the user was shown, and the token is then stored as the parameter's value.
package com.solrevex.parameter;

public interface OAuthMechanism {

	/** The URL the user opens to grant access, or null when the flow cannot start. */
	String startOAuth();

	/** Finishes with the code the user entered; null on success, else an error message. */
	String endOAuth(String code);

	String getToken();

	boolean isOAuth2();
}
