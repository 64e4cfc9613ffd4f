/*
 * Static helpers used by both socket helpers: one reads the Subject tied to the caller's access
 * control context, the other binds an unbound server socket.
 */
package com.sun.cacao.commandstream.socket;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.AccessControlContext;
import java.security.AccessController;

import javax.security.auth.Subject;

public class SocketUtils
{
    static public Subject getCurrentThreadSubject()
    {
        // get subject of current thread
        AccessControlContext acc = AccessController.getContext();
        return Subject.getSubject(acc);
    }
    
    
    static public void bindServerSocket(ServerSocket sock, String host, int port)
        throws Throwable
    {
        InetSocketAddress bindSockAddr = null;
        
        // A null host binds the wildcard address. A host name that cannot be resolved leaves the
        // address unresolved, and bind then throws.
        if (host != null)
        {
            bindSockAddr = new InetSocketAddress(host, port);
        }
        else
        {
            bindSockAddr = new InetSocketAddress(port);
        }
        sock.bind(bindSockAddr);
    }
}
