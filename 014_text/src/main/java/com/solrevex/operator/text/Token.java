package com.solrevex.operator.text;

import java.io.Serializable;

/**
 * One token of a document: its text and its weight.
 */
public class Token implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String token;
	private final float weight;

	public Token(String token, float weight) {
		this.token = token;
		this.weight = weight;
	}

	public String getToken() {
		return token;
	}

	public float getWeight() {
		return weight;
	}

	@Override
	public String toString() {
		return token;
	}
}
