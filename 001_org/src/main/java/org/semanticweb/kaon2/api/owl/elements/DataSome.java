// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.owl.elements;

import java.util.*;

public interface DataSome extends Description {
	List<DataProperty> getDataProperties();
	DataRange getDataRange();
}
