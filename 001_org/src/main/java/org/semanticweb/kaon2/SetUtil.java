// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Unmodifiable sets, in the given order, for the fragment's value objects. */
public class SetUtil {
	public static <T> Set<T> of(Collection<? extends T> elements) {
		return Collections.unmodifiableSet(new LinkedHashSet<T>(elements));
	}

	@SafeVarargs
	public static <T> Set<T> of(T... elements) {
		return of(Arrays.asList(elements));
	}

	public static <T> Set<T> toSet(Collection<? extends T> elements) {
		return of(elements);
	}

	public static <T> Set<T> toSet(T[] elements) {
		return of(Arrays.asList(elements));
	}

	public static <T> Set<T> arrayToSet(T[] elements) {
		return of(Arrays.asList(elements));
	}
}
