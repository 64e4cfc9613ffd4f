/*
 * Opens plain, unencrypted listening sockets, and takes a connection's identity from the current
 * thread's access context rather than from the socket. Socket creation first tries an unbound
 * socket with address reuse enabled. If that path throws, it falls back to the binding
 * constructors.
 */
package com.sun.cacao.commandstream.socket;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.security.auth.Subject;

public class ClearTextSocketHelper implements SocketHelper
{
    public ClearTextSocketHelper()
    {
    }
    
    
    public ServerSocket createServerSocket(String host, int port)
        throws Exception
    {
        ServerSocket sock = null;
        try
        {
            sock = new ServerSocket();
            sock.setReuseAddress(true);
            SocketUtils.bindServerSocket(sock, host, port);
        }
        catch (Throwable t)
        {
            // The socket is null here only if the no-argument constructor threw. Otherwise the
            // half-configured socket is closed before the same port is bound again.
            if (sock != null)
            {
                sock.close();
            }
            if (host != null)
            {
                sock = new ServerSocket(port, 0, InetAddress.getByName(host));
            }
            else
            {
                sock = new ServerSocket(port);
            }
        }
        return sock;
    }


    public Subject extractSubject(Socket sock)
        throws Exception
    {
        Subject ret = SocketUtils.getCurrentThreadSubject();
        // No Subject is attached to the caller's context, so an empty Subject is returned rather
        // than null.
        if (ret == null)
        {
            ret = new Subject();
        }
        return ret;
    }
}
