// Stand-in for the SolreVex host core (not in this repository, served by no registry): the init class of the host's professional extension; the plug-ins name it only in their installation checks.
package com.solrevex.extension.professional;

public class PluginInitProfessional {
}
