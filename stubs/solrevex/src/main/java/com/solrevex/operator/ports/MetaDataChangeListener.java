// Stand-in for the SolreVex host core (not in this repository, served by no registry): told when the meta data at an input port changes.
package com.solrevex.operator.ports;

import com.solrevex.operator.ports.metadata.MetaData;

public interface MetaDataChangeListener {

	void informMetaDataChanged(MetaData newMetadata);
}
