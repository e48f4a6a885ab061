/*
 * Runs an AsyncOntologyWriter's write on a separate thread and rethrows any IOException as
 * UncheckedIOException, since run cannot throw checked exceptions.
 */
package org.semanticweb.kaon2;

import java.io.IOException;
import java.io.UncheckedIOException;

class AsyncWriterThread extends Thread {

    final AsyncOntologyWriter writer;

    AsyncWriterThread(AsyncOntologyWriter writer) { this.writer=writer; }

    @Override
    public void run() {
        try {
            writer.write();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
