// Stand-in for the SolreVex host core (not in this repository, served by no registry): a parameter whose value, a token, comes from an OAuth sign-in.
package com.solrevex.parameter;

public class ParameterTypeOAuth extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient OAuthMechanism oAuthMechanism;

	public ParameterTypeOAuth(String key, String description, OAuthMechanism oAuthMechanism) {
		super(key, description);
		this.oAuthMechanism = oAuthMechanism;
	}

	public OAuthMechanism getOAuthMechanism() {
		return oAuthMechanism;
	}
}
