// Stand-in for the SolreVex host core (not in this repository, served by no registry): offers values for a parameter, with an optional action beside them.
package com.solrevex.parameter;

import java.util.List;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

public interface SuggestionProvider<T> {

	List<T> getSuggestions(Operator operator, ProgressListener progressListener);

	ResourceAction getAction();
}
