/*
 * Wraps another stream and frames every write as one chunk, with a closed flag so writes after
 * close() throw IOException. flush() passes straight to the target, and close() writes the
 * terminating chunk but does not close the target.
 */
package org.semanticweb.kaon2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data in HTTP chunked transfer encoding: each write becomes a chunk of
 * hexadecimal length, CRLF, data, CRLF; closing writes the terminating zero chunk.
 */
public class ChunkedOutputStream extends OutputStream {
    protected final OutputStream target;
    /**
     * Set only by close(); both write methods check it before emitting anything.
     */
    protected boolean closed;
    private static final String closedMessage = ("").intern();


    public ChunkedOutputStream(OutputStream target) {
        this.target = target;
    }

    @Override
    public void write(int data) throws IOException {
        if (this.closed) {
            throw new IOException(closedMessage);
        } else {
            // Single-byte write: 49 is ASCII '1', so this emits the size line "1" CRLF, then the
            // byte, then the trailing CRLF.
            this.target.write(49);
            this.target.write(13);
            this.target.write(10);
            this.target.write(data);
            this.target.write(13);
            this.target.write(10);
        }
    }

    @Override
    public void write(byte[] buf, int offset, int length) throws IOException {
        if (this.closed) {
            throw new IOException(closedMessage);
        } else {
            // Chunk size as lowercase hex with no padding, e.g. length 26 gives "1a"; each char
            // goes out as one byte because hex digits are ASCII.
            String len = Integer.toString(length, 16);

            for(int i = 0; i < len.length(); ++i) {
                this.target.write(len.charAt(i));
                if(InternalException.count != 0) {
                    break;
                }
            }

            this.target.write(13);
            this.target.write(10);
            // Only the given slice is written, so the size line above must come from the same
            // length argument.
            this.target.write(buf, offset, length);
            this.target.write(13);
            this.target.write(10);
        }
    }

    @Override
    public void close() throws IOException {
        // 48 is ASCII '0': a zero-size chunk followed by an empty trailer line (two CRLFs) ends
        // the chunked body.
        this.target.write(48);
        this.target.write(13);
        this.target.write(10);
        this.target.write(13);
        this.target.write(10);
        this.closed = true;
    }

    @Override
    public void flush() throws IOException {
        this.target.flush();
    }
}
