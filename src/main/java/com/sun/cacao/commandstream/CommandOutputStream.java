/*
 * Wraps an output stream so that bytes tagged as error or as output can share one underlying
 * stream, which a reader can split apart again. Before each byte, write takes the shared
 * CommandOutputMutex, which also records whether error or output wrote last; when that changes, an
 * ESCAPE plus START_OF_ERROR or START_OF_OUTPUT prefix is emitted first. flush takes the same
 * mutex without changing the recorded owner, so it cannot land in the middle of another write.
 */
package com.sun.cacao.commandstream;

import java.io.IOException;
import java.io.OutputStream;

public class CommandOutputStream extends OutputStream {
    
    protected OutputStream out = null;

    private CommandOutputMutex lock = null;
    private boolean usedForError = false;

    // Constructor for CommandOutputStream
    public CommandOutputStream(OutputStream out, boolean usedForError, 
                               CommandOutputMutex lock) {
        this.out = out;
        this.usedForError = usedForError;
        this.lock = lock;
    }
           
    public void write(int b) throws IOException {
        // The mutex returns the previous owner, or the negation of usedForError on first use, so
        // the very first byte always gets a prefix.
        boolean previousOwner = lock.acquire(usedForError);

        try {
            if (previousOwner != usedForError) {
                // if the error/output bit has changed then 
                // we need to send the prefix.
                out.write(CommandStreamAdaptor.ESCAPE);
                out.write(usedForError ? CommandStreamAdaptor.START_OF_ERROR
                                       : CommandStreamAdaptor.START_OF_OUTPUT);
            }
            // Escape for normal data that contains a '~'
            if (b == CommandStreamAdaptor.ESCAPE) {
                // ESCAPE in data is doubled. For example, writing '~' as output right after error
                // bytes emits "~>~~".
                out.write(b);
            }
            out.write(b);
        } finally {
            lock.release();
        }
    }

    public void flush() throws IOException {
        lock.acquire();
        try {
            out.flush();
        } finally {
            lock.release();
        }
    }

    public int hashCode() {
        return out.hashCode();
    }

    protected Object clone() throws CloneNotSupportedException {
        Object clone = super.clone();

        ((CommandOutputStream)clone).out = out;
        return clone;
    }

    public boolean equals(Object obj) {
        if (obj instanceof CommandOutputStream) {
            return out.equals(((CommandOutputStream)obj).out);
        } else {
            return false;
        }
    }

    public String toString() {
        return out.toString();
    }
}
