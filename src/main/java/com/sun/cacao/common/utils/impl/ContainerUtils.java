/*
 * Writes the one-line start status to standard output.
 */
package com.sun.cacao.common.utils.impl;

/**
 * Helpers of the container's main program.
 */
public class ContainerUtils {

    /**
     * Prints the status line that tells the launcher how the start ended.
     *
     * @param status 0 when the container started, 1 when it failed.
     */
    public static void printContainerStatus(int status) {
        // For example, 0 prints "cacao status 0 started" and 1 prints "cacao status 1 failed"; any
        // nonzero value reads as failed.
        System.out.println("cacao status " + status +
                           (status == 0 ? " started" : " failed"));
        System.out.flush();
    }
}
