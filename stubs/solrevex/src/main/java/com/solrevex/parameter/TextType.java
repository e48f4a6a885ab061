// Stand-in for the SolreVex host core (not in this repository, served by no registry): the kind of text a text parameter holds (for its editor).
package com.solrevex.parameter;

public enum TextType {
	PLAIN, XML, SQL
}
