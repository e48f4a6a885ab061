package com.solrevex.operator.struct.tree.visualization;

import java.io.Serializable;

/**
 * What shows the trees of a structure collection; the collection keeps one (see
 * com.solrevex.operator.struct.AbstractStructures).
 */
public interface TreeVisualizer extends Serializable {
}
