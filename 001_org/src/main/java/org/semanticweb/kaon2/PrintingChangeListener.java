/*
 * Implements every ChangeListener callback as a no-op, except printComment, which writes a
 * SqlQueryCursor node's non-null comment followed by a blank line to the given PrintWriter.
 * transform returns each node unchanged, so no node is altered.
 */
package org.semanticweb.kaon2;

import java.io.PrintWriter;

public class PrintingChangeListener implements ChangeListener {

    protected final PrintWriter writer;

    public PrintingChangeListener(PrintWriter writer) { this.writer=writer; }

    public TermNode transform(TermNode node) { return node; }
    public void beginBlock(BlockNode node) {}
    public void endBlock(BlockNode node) {}
    public void afterBlock(BlockNode node) {}
    public void beginLog(Evaluator2 evaluator) {}
    public void endLog(Evaluator2 evaluator) {}
    public void handleSignature(RuleSetEvaluation signature) {}
    public void printComment(DocumentNode node) {
        // Nodes of any other type, and cursors without a comment, produce no output.
        if (node instanceof SqlQueryCursor) {
            String comment=((SqlQueryCursor)node).getComment();
            if (comment!=null) {
                writer.println(comment);
                writer.println();
            }
        }
    }
    public void endComment(DocumentNode node) {}
    public void afterComment(DocumentNode node) {}

}
