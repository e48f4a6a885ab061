// Stand-in for the SolreVex host core (not in this repository, served by no registry): the kind of text a text parameter holds.
package com.solrevex.parameter;

public enum TextType {
	PLAIN, XML, HTML, SQL, JAVA, GROOVY, PYTHON, R
}
