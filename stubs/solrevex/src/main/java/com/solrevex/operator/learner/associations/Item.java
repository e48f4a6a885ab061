// Stand-in for the SolreVex host core (not in this repository, served by no registry): an item of frequent item sets: its name (toString) and how often it occurs.
package com.solrevex.operator.learner.associations;

import java.io.Serializable;

public interface Item extends Comparable<Item>, Serializable {

	int getFrequency();

	void increaseFrequency();
}
