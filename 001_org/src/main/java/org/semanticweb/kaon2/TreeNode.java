package org.semanticweb.kaon2;

/**
 * Node for tree index.
 */
final class TreeNode {

    /** The node element. */
    Node value;

    /** Position. */
    int position;

    /** Size of the node. */
    int size;

    /** Next subnode. */
    TreeNode next;
}
// end of class TreeNode
