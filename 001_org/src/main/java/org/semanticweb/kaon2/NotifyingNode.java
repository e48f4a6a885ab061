/*
 * Base node that reports its lifecycle to a ChangeListener, which it also passes to the
 * superclass. The listener hears nodeOpened only after the base open work finishes, nodeClosing
 * before the base close work starts, and nodeClosed once the base close has completed.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

public class NotifyingNode extends BaseNode {

    protected final ChangeListener node;

    public NotifyingNode(ChangeListener node, Controller controller, QueryContext context, DocumentNode documentNode, GoalFactory goalFactory, NodeSpec description) throws KAON2Exception {
        super(node, controller, context, documentNode, goalFactory, description);
        this.node = node;
    }

    @Override
    public void beforeClose() throws KAON2Exception {
        node.nodeClosing(this);
        super.beforeClose();
    }

    @Override
    public void afterOpen() throws KAON2Exception {
        super.afterOpen();
        node.nodeOpened(this);
    }

    @Override
    public void afterClose() throws KAON2Exception {
        super.afterClose();
        node.nodeClosed(this);
    }

}
