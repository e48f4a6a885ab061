// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

import java.util.*;

public class Namespaces {
	public static final Namespaces INSTANCE = new Namespaces();

	protected final Map<String, String> prefixes = new HashMap<>();

	public synchronized void registerPrefix(String prefix, String uri) {
		prefixes.put(prefix, uri);
	}

	/** Expands "prefix:local" when the prefix is registered; other strings stay as they are. */
	public synchronized String expandString(String value) {
		int colon = value.indexOf(':');
		String uri = colon < 0 ? null : prefixes.get(value.substring(0, colon));
		return uri == null ? value : uri + value.substring(colon + 1);
	}
}
