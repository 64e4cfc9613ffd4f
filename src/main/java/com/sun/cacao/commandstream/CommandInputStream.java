package com.sun.cacao.commandstream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class reads bytes from an underlying input stream.
 * An escape character followed by the end of stream character marks
 * the end of the stream; any other escaped byte is returned as is.
 */
public class CommandInputStream extends InputStream {
    private InputStream in = null;
    private boolean isClosed = false;

    /**
     * Creates an Command input stream to read the data from the
     * specified underlying input stream.
     *
     * @param in the under lying input stream.
     */
    public CommandInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * Read the next byte of data from the Command input stream.
     * <p>
     * This method blocks until input data is available, end of file is
     * detected, or an exception is thrown.
     * 
     * @return the next byte of data, or <code>-1</code> if the end of the
     *           stream is reached.
     *
     * @exception  IOException  if an I/O error occurs.
     */
    public int read() throws IOException {
        if (isClosed) {
            return -1;
        } else {
            int b = in.read();
            // The byte after an escape decides: END_OF_STREAM ends the stream, and anything else
            // is returned as data, so a doubled ESCAPE reads back as one '~'. If the underlying
            // stream ends right after an escape, next is -1 and is returned without setting
            // isClosed.
            if (b == CommandStreamAdaptor.ESCAPE) {
                int next = in.read();
                if (next == CommandStreamAdaptor.END_OF_STREAM) {
                    // From here on read returns -1 and available returns 0 without touching the
                    // underlying stream.
                    isClosed = true;
                    return -1;
                } else {
                    return next;
                }
            } else {
                return b;
            }
        }
    }
    
    /**
     * Returns the number of bytes that can be read from this inputstream
     * without blocking.
     * 
     * @exception IOException  if an I/O error occurs.
     */
    public int available() throws IOException {
        if (isClosed) {
            return 0;
        } else {
            return in.available();
        }
    }

    /**
     * Only this wrapper is marked ended; the underlying stream stays open.
     */
    public void close() throws IOException {
        isClosed = true;
    }

    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
    }

    public boolean markSupported() {
        return in.markSupported();
    }

    public synchronized void reset() throws IOException {
        // The underlying stream goes back to the mark, and the end mark is cleared.
        in.reset();
        isClosed = false;
    }

    public long skip(long n) throws IOException {
        if (isClosed) {
            throw new EOFException();
        } else {
            // Skipped bytes are read, so escape sequences and the end mark are interpreted.
            long skipped = 0;
            while (skipped < n && read() != -1) {
                skipped++;
            }
            return skipped;
        }
    }

    public int hashCode() {
        return in.hashCode();
    }

    protected Object clone() throws CloneNotSupportedException {
        Object clone = super.clone();

        ((CommandInputStream)clone).in = in;
        ((CommandInputStream)clone).isClosed = isClosed;
        return clone;
    }

    public boolean equals(Object obj) {
        if (obj instanceof CommandInputStream) {
            return in.equals(((CommandInputStream)obj).in) &&
                   isClosed == ((CommandInputStream)obj).isClosed;
        } else {
            return false;
        }
    }

    public String toString() {
        return in.toString();
    }
}
