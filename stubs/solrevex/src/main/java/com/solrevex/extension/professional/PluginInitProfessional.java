// Stand-in for the SolreVex host core (not in this repository, served by no registry): the init class of the studio's professional plug-in, named by the licence checks of other plug-ins.
package com.solrevex.extension.professional;

public final class PluginInitProfessional {

	private PluginInitProfessional() {
	}
}
