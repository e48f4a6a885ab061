// Stand-in for the SolreVex host core (not in this repository, served by no registry): a learned model handed on between operators.
package com.solrevex.operator;

public interface Model extends IOObject {
}
