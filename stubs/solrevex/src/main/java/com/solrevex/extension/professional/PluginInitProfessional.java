// Stand-in for the SolreVex host core (not in this repository, served by no registry): the init class of the professional plug-in; the licence checks name it.
package com.solrevex.extension.professional;

public class PluginInitProfessional {

	public static void initPlugin() {
	}
}
