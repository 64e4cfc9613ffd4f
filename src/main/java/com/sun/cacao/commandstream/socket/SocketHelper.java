/*
 * Abstracts how a listening socket is opened and how an accepted connection's Subject is obtained.
 */
package com.sun.cacao.commandstream.socket;

import java.net.ServerSocket;
import java.net.Socket;

import javax.security.auth.Subject;

public interface SocketHelper
{
    public ServerSocket createServerSocket(String host, int port)
        throws Exception;


    public Subject extractSubject(Socket sock)
        throws Exception;
}
