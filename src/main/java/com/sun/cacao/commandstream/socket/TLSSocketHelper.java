/*
 * Opens TLS listening sockets and takes a connection's Subject from the client certificate sent in
 * the handshake. The server socket factory is built on the first createServerSocket call from the
 * agent's key managers and trust managers. It is then cached and reused, and synchronization keeps
 * concurrent first calls from building it twice. Socket creation tries an unbound socket with
 * address reuse, falls back to the factory's binding methods, then asks for a client certificate
 * without requiring one. extractSubject returns an empty Subject when the socket is not TLS or no
 * certificate was verified.
 */
package com.sun.cacao.commandstream.socket;

import com.sun.cacao.agent.JmxAgent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.auth.Subject;
import javax.security.auth.x500.X500Principal;

public class TLSSocketHelper implements SocketHelper
{
    private static Logger logger = 
        Logger.getLogger("com.sun.cacao.commandstream.socket");
    
    /**
     * Class constructor
     */
    public TLSSocketHelper()
    {  
    }
    
    
    public synchronized ServerSocket createServerSocket(String host, int port)
        throws Exception
    {
        // If getting the key managers or init throws, the field stays null and the next call tries
        // again.
        if (serverSocketFactory == null)
        {
            KeyManagerFactory keyManagerFactory = 
		JmxAgent.getKeyManagerFactory();

            SSLContext ctx = SSLContext.getInstance("TLS");

            SecureRandom random = new SecureRandom();
            random.nextInt();

            ctx.init(keyManagerFactory.getKeyManagers(),
		JmxAgent.getTrustManagers(), random);

            serverSocketFactory = ctx.getServerSocketFactory();
        }
        
        SSLServerSocket sslsock = null;
        try
        {
            sslsock = 
                (SSLServerSocket)serverSocketFactory.createServerSocket();
            sslsock.setReuseAddress(true);
            SocketUtils.bindServerSocket(sslsock, host, port);
        }
        catch (Throwable t)
        {
            logger.fine("Advanced configuration of server socket not supported by JVM");
            if (sslsock != null)
            {
                sslsock.close();
            }
            
            if (host != null)
            {
                sslsock = (SSLServerSocket)serverSocketFactory.createServerSocket(
                    port, 0, InetAddress.getByName(host));
            }
            else
            {
                sslsock = (SSLServerSocket)serverSocketFactory.createServerSocket(port);
            }
        }
        
        sslsock.setEnableSessionCreation(true);

        // if supported, tell the socket to ask for client auth
        // if something goes wrong, just continue
        try
        {
            // Asks for a client certificate but does not require one. A client that sends none
            // still connects and gets an empty Subject from extractSubject.
            sslsock.setWantClientAuth(true);
        }
        catch (Throwable t)
        {
            logger.fine("JSSE implementation does not support wantClientAuth");
        }

        sslsock.setUseClientMode(false);       
        
        return sslsock;
    }
    
    
    public Subject extractSubject(Socket clientSocket)
        throws Exception
    {
        Subject subject = new Subject();
        
        if ((clientSocket != null) && 
            (clientSocket instanceof SSLSocket))
        {
            SSLSocket sslSocket = (SSLSocket)clientSocket;
            
            // getSession runs the handshake if it has not finished. If the handshake fails,
            // getSession returns an invalid session, and the certificate lookup below then throws
            // SSLPeerUnverifiedException.
            SSLSession session = sslSocket.getSession();
            
            // it is possible that client did not return any certs
            if (session != null)
            {
                X509Certificate[] certChain = null;
                try
                {
                    certChain = (X509Certificate[]) session.getPeerCertificates();
                }
                catch (SSLPeerUnverifiedException e)
                {
                    // no cert chain
                    certChain = null;
                }
                
                // add the peer's principal to the subject
                if ((certChain != null) && (certChain[0] != null))
                {
                    // Only the first certificate, the peer's own, is used and the rest of the
                    // chain is ignored. Its distinguished name is parsed again into an
                    // X500Principal; for example, CN=host,O=org becomes a principal with that
                    // name.
                    String subjectStr = certChain[0].getSubjectDN().getName();
                    X500Principal principal = new X500Principal(subjectStr);
                    subject.getPrincipals().add(principal);
                }
            }
        }
        
        return subject;
    }
    
    
    /**
     * Cached for every socket this instance creates, and read and written only inside the
     * synchronized createServerSocket.
     */
    private ServerSocketFactory serverSocketFactory = null;
}
