package com.sun.cacao.commandstream;

import java.io.IOException;

/**
 * This class is responsible for acquiring and releasing a mutex 
 */
public class CommandOutputMutex {
    private boolean acquired = false;
    private Boolean owner = null;

    /**
     * Acquires the mutex for either error or output depending on the
     * value of usedForError, and records usedForError as the new owner.
     * The previous owner is returned; if it differs from usedForError
     * the caller has to write a synchronization prefix.
     *
     * @param usedForError the boolean indicates whether acquiring for either
     *                     error or output
     * @return the previous owner, or the negation of usedForError if the
     *         mutex has never been acquired for error or output
     * @exception IOException
     */
    public synchronized boolean acquire(boolean usedForError)
            throws IOException {

        while (acquired) {
            try {
                wait();
            } catch (InterruptedException e) {
                CommandStreamUtils.throwInterruptedException();
            }
        }

        acquired = true; // Lock is yours if you get here

        // if there is no owner yet, return the opposite of the param
        // so that the synchronization code is written
        // otherwise, return the previous owner
        boolean previousOwner = (owner == null) ? (!usedForError) 
                                                   : owner;

        owner = Boolean.valueOf(usedForError);

        return previousOwner;
    }

    /**
     * Acquires the mutex. Used for flush
     *
     * @exception IOException
     */
    public synchronized void acquire()
            throws IOException {

        // This variant leaves owner unchanged, so a flush never causes a prefix to be written.
        while (acquired) {
            try {
                wait();
            } catch (InterruptedException e) {
                CommandStreamUtils.throwInterruptedException();
            }
        }

        acquired = true; // Lock is yours if you get here
    }

    /**
     * Releases the mutex
     */
    public synchronized void release() {
        acquired = false;

        // Wakes one thread blocked in either acquire method.
        notify();
    }
}
