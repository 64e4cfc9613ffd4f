/*
 * Serves a line-based command shell to TCP clients and runs the same shell in memory through
 * execute. start creates the server socket and a ServerRun thread that accepts connections. For
 * each connection it starts a ClientRun thread in a shared ThreadGroup, which authenticates the
 * client, runs a Shell under the client's Subject, then sends an end sequence and closes the
 * connection. stop closes the socket and sets stopRequested, which client reads poll about once a
 * second through their socket timeout. It then waits for the client threads and interrupts any
 * that remain. The stats object is shared by all clients and is updated only when instrumentation
 * supplied a client key.
 */
package com.sun.cacao.commandstream;

import com.sun.cacao.commandstream.authentication.Authenticator;
import com.sun.cacao.commandstream.authentication.AuthenticatorFactory;
import com.sun.cacao.commandstream.shell.Shell;
import com.sun.cacao.commandstream.socket.SocketHelper;
import com.sun.cacao.common.instrum.InstrumConfiguration;
import com.sun.cacao.common.instrum.InstrumForwarderStats;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.security.auth.Subject;

public class CommandStreamAdaptor implements CommandStreamAdaptorMBean {
    /**
     * One-character protocol codes. On the wire each follows ESCAPE to form a control sequence,
     * and a literal ESCAPE in data is sent twice.
     */
    public static final char START_OF_EXIT_CODE = '?';
    public static final char START_OF_OUTPUT = '>';
    public static final char START_OF_ERROR = '<';

    public static final char END_OF_CONNECTION = '#';

    public static final char END_OF_STREAM = '!';
    public static final char ESCAPE = '~';
    
    /**
     * Used unless setPort is called before start. The value is handed to
     * socketHelper.createServerSocket unchanged, like the hostname below.
     */
    public static final int DEFAULT_PORT = 0;
    public static final String DEFAULT_HOSTNAME = null;
    
    private static Logger logger = Logger.getLogger("com.sun.cacao.commandstream");

    private ServerRun serverRun = null;
    private Thread serverThread = null;
    /**
     * Volatile because it is written by the thread running stop and read by every client thread in
     * InterruptibleInputStream.
     */
    private volatile boolean stopRequested = false;
    private String name = null;
    private MBeanServer mbs = null;
    private Registry cmdReg = null;
    /**
     * Used only to build unique client names. It is increased under synchronization by
     * incrementTotalClientCount and reset to zero by stop.
     */
    private int totalClientCount = 0;

    private SocketHelper socketHelper = null;
    private AuthenticatorFactory authFactory = null;
    
    private String hostname = DEFAULT_HOSTNAME;
    private int port = DEFAULT_PORT;

    private Logger iLogger = null;
    private InstrumForwarderStats stats = null;
    
    /**
     * Creates a command stream adaptor.
     *
     * @param name the name of the adaptor
     * @param mbs the MBeanServer
     * @param cmdReg the command registry
     */
    public CommandStreamAdaptor(String name, MBeanServer mbs, Registry cmdReg, 
                                SocketHelper socketHelper,
                                AuthenticatorFactory authFactory,
                                InstrumForwarderStats stats) {
        this.name = name;
        this.mbs = mbs;
        this.cmdReg = cmdReg;
        this.socketHelper = socketHelper;
        this.authFactory = authFactory;
        this.stats = stats;

	this.iLogger = Logger.getLogger(
	    InstrumConfiguration.getInstrumLoggerName(
	        "Command Stream", "Adaptor"));
	// A null level makes this logger take its effective level from its parent.
	this.iLogger.setLevel(null);
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public String getName() {
        return name;
    }

    public Registry getRegistry() {
        return cmdReg;
    }

    public MBeanServer getMBeanServer() {
        return mbs;
    }

    public int getTotalClientCount() {
        return totalClientCount;
    }

    public int getPort() {
        return port;
    }
    
    /**
     * Read only when start creates the server socket, so a change takes effect on the next start.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Like the port, this is read only by start.
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    
    /// implements CommandStreamAdaptorMBean
    
    /**
     * Executes a command synchronously.
     * 
     * @param command
     * @param script
     * 
     * @return a String containing the error and out streams
     */
    public String execute(String command, String script) 
	    throws Exception {
	// The input is the command line, the script, then a com.sun.cacao:exit line. A script whose
	// last line has no newline gets one, so the exit command stays a line of its own.
	final String NL = "\n";
	// For command "get x" and script "a\nb", the input becomes "get
	// x\na\nb\ncom.sun.cacao:exit\n". A null script contributes nothing.
	String s = new StringBuffer()
	    .append(command).append(NL)
	    .append(script != null ? script : "")
	    .append(script != null && !script.isEmpty() && !script.endsWith(NL) ? NL : "")
	    .append("com.sun.cacao:exit").append(NL)
	    .toString();
	ByteArrayInputStream bis = 
	    new ByteArrayInputStream(s.getBytes("UTF-8"));
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // No socket client exists here, so the client key passed to the shell is null.
        Shell shell = new Shell(mbs, cmdReg, stats, null);
        shell.run(bis, bos);
	String o = bos.toString("UTF-8");
	// The shell output is expected to contain ESCAPE followed by START_OF_EXIT_CODE ("~?"). Only
	// the text before its first occurrence is returned, so the exit code and anything after it are
	// dropped.
	return o.substring(0, o.indexOf(String.valueOf(ESCAPE) + START_OF_EXIT_CODE));
    }

    public void start() throws Exception {
        if (logger.isLoggable(Level.FINE)) {
            logger.finer("starting a command stream adaptor...");
            logger.finer("using [" + CommandStreamUtils.getDefaultEncoding()
                         + "] as default encoding");
        }
  
        try {
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("creating a server socket...");
            }
        
            // The socket is created on the caller's thread, so binding errors reach the caller
            // through the rethrow below instead of being lost in the server thread.
            ServerSocket serverSocket = socketHelper.createServerSocket(hostname, 
                                                                        port);	
                                                                              
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("starting the server thread...");
            }
            serverRun = new ServerRun(serverSocket);
            serverThread = new Thread(serverRun);

            serverThread.start();
        } catch (Exception e) {
            logger.log(Level.SEVERE, 
                "Exception thrown while starting the command stream adaptor", 
                e);
            throw e;
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("command stream adaptor started");
        }
    }

    public void stop() throws Exception {
        // This blocks while ServerRun.stop waits, up to about twenty seconds, for client threads
        // to finish. The accept thread is then interrupted if it is still running.
        serverRun.stop();
        
        if (serverThread.isAlive()) {
            serverThread.interrupt();
        }
        
        serverRun = null;
        serverThread = null;
        // stopRequested is cleared only after client threads have ended or been interrupted, and
        // the fields are reset so that start can be called again.
        stopRequested = false;
        totalClientCount = 0;
    }

    private void addClientConnection(String clientKey) {

	// A null key means instrumentation was off when the client connected, so nothing is recorded.
	// remClientConnection skips the same clients, which keeps additions and removals paired.
	if ( null == clientKey ) return;

	if (iLogger.isLoggable(Level.FINER) ) {
	    iLogger.finer("Connection opened for <" + clientKey + ">");
	}
	stats.connectionAdd(clientKey);
    }

    private void remClientConnection(String clientKey) {

	if ( null == clientKey ) return;

	if (iLogger.isLoggable(Level.FINER) ) {
	    iLogger.finer("Connection closed for <" + clientKey + ">");
	}
	stats.connectionRemove(clientKey);
    }

    private class ServerRun implements Runnable {
        private ServerSocket serverSocket = null;
        ThreadGroup clientThreads = null;
        
        ServerRun(ServerSocket serverSocket) {
            this.serverSocket = serverSocket;

            // Every client thread joins this group, so stop can count the ones still alive and
            // interrupt them together.
            clientThreads = new ThreadGroup(CommandStreamAdaptor.this.getName());
        }
        
        public void run() {
            Socket socket;
            try {

                while (true) {                                      
                    Subject callerSubject = null;
                    

                    try {
                        // Closing the server socket from stop makes accept throw SocketException.
                        // That is the normal way this loop ends.
                        socket = serverSocket.accept();
                    } catch (SocketException e) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("socket closed...");
                        }

                        // the socket is not there anymore
                        return;
                    }
                    
		    String clientKey = null;
		    // The key, made of the remote host address, ':' and the remote port, exists only when
		    // instrumentation is active at accept time. Every later stats update for this client
		    // depends on it.
		    if ( InstrumConfiguration.isInstrumActivated() ) {
			// Consider host and distant port as key
			// identifying the client
			String hostAddress =   
			    socket.getInetAddress().getHostAddress();
			clientKey = hostAddress + ':' + socket.getPort();
			addClientConnection(clientKey);
		    }

		    // Get subject for the client 	
		    callerSubject = socketHelper.extractSubject(socket);

                    // The counter is pre-incremented, so for an adaptor named "cs" the first
                    // client is "cs1" and the third "cs3".
                    String clientName = getName() + incrementTotalClientCount();

		    //
		    // Create a Authenticator for the client
		    //
		    Authenticator auth = null;	
                    // Each client needs its own authenticator because each one is initialized with
                    // that client's subject and disposed when that client ends.
                    auth = authFactory.createAuthenticator();
                    
                    Thread t = new Thread(clientThreads, 
                                          new ClientRun(clientName, socket,
						auth, callerSubject, clientKey));
                    
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("starting the new client thread [" +
                                     clientName + "]...");
                    }
                    
                    t.start();
                }
            } catch (Throwable t) {
                // Any failure other than the closed socket also ends the accept loop, so no
                // further clients are accepted until the adaptor is restarted.
                logger.log(Level.SEVERE, 
                    "Unexpected throwable while running server thread", t);
            }
        }
        
        public void stop() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (Throwable t) {
                logger.log(Level.WARNING, 
                    "Throwable caught while closing server socket", t);
            }
            
            // This is set after the socket is closed, so client reads see it within about one
            // socket timeout.
            stopRequested = true;
            
            // wait up to ten times two seconds, then interrupt the
            // remaining client threads
            int counter = 0;
            // With counter++ < 10, there are at most ten sleeps of 2000 ms each. Interrupting the
            // stopping thread ends the wait early.
            while ((clientThreads.activeCount() > 0) && (counter++ < 10)) {
                // waiting for the client threads to terminate
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    break;
                }
            }
            
            if (clientThreads.activeCount() > 0 ) {
                clientThreads.interrupt();
            }
        }
        
    }
    
    private class ClientRun implements Runnable {
        private String clientName = null;
        private Socket socket = null;
        private Authenticator auth = null;
        private Subject subject;
        private InputStream sis = null;
        private OutputStream sos = null;
	private String clientKey = null;
        
        ClientRun(String clientName, Socket socket,
                  Authenticator auth, Subject subject, String clientKey) {
            this.clientName = clientName;
            this.socket = socket;
            this.auth = auth;
            this.subject = subject;
	    this.clientKey = clientKey;
        }

        
        /**
         * Runs one connection: stream setup, authentication, then the shell. The finally block
         * always sends the end sequence if possible, waits for the client to close, releases
         * resources, and records the first stage that failed.
         */
        public void run() {
            // connection outcome, used for statistics
	    boolean isInitialized = false;
	    boolean isAuthenticated = false;
	    boolean hasSuccessfulOperation = false;
	    Throwable failure = null;

            try {	
                // used to periodically check if termination has been requested
                socket.setKeepAlive(true);
                // A one-second timeout wakes blocking reads so InterruptibleInputStream can check
                // stopRequested. Keep-alive lets a dead peer show up as an error.
                socket.setSoTimeout(1000);
                        
                // connection Streams between the socket and the Shell
                sis = new InterruptibleInputStream(socket.getInputStream());

                // Output is buffered, so nothing reaches the client until a flush. The finally
                // block flushes after writing the end sequence.
                sos = new BufferedOutputStream(socket.getOutputStream());

		// Set only once both streams exist. An exception before this line counts as a failed
		// connection, not an authentication failure.
		isInitialized = true;

		auth.initialize(subject);		
                // Authentication talks to the client over the same streams the shell uses
                // afterwards. A false result skips the shell but still goes through the finally
                // block.
                if (auth.authenticate(sis, sos)) {

                    // From here on, the subject is the one produced by authentication, which
                    // replaces the socket-derived one.
                    subject = auth.getSubject();

		    isAuthenticated = true;
                                      
                    try {
                        // The shell runs inside Subject.doAs, so the code it executes runs with
                        // the authenticated subject.
                        Subject.doAs(subject, new PrivilegedAction() {
                                public Object run() {
                                    Shell shell = new Shell(mbs, cmdReg, 
								stats, clientKey);
                                    shell.run(sis, sos);
                                    return null;
                                }
                            });

		        // Reached only if shell.run returns normally; any throwable from the shell leaves
		        // the flag false.
		        hasSuccessfulOperation = true;

                    } catch (Throwable t) {
                        logger.log(Level.WARNING, 
                            "Throwable thrown while running client [" 
                            + clientName + "]", t);

		        failure = t;
                    }
                }
            } catch (SocketException se) {
                // Socket-level failures, such as those from setting options or from reads during
                // authentication, land here rather than in the generic handler.
                logger.log(Level.WARNING, 
                    "Possible unauthenticated access attempt", se);

		failure = se;

            } catch (Exception e) {
                logger.log(Level.WARNING, 
                    "Exception thrown while running client [" + clientName 
                    + "]", e);

		failure = e;

            } finally {
                String endSequence = null;                
                             
                // The end sequence is sent whenever the output stream was created, even after a
                // failure, so the client can tell the session ended.
                if (sos != null) {
                    endSequence = CommandStreamUtils.buildEndSequence();
                    
                    try {
                        CommandStreamUtils.writeEncoded(sos, endSequence);
                        
                        sos.flush();
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("exception thrown while sending "
                                         + "the end sequence : " 
                                         + t.getMessage());
                        }
                    }
                }
                
                if (sis != null) {                                        
                    try {
                        // drain the input until the client closes the
                        // connection
                        while (sis.read() != -1) {
                            if (logger.isLoggable(Level.FINER)) {
                                logger.finer("waiting for client [" + clientName 
                                    + "] to close the connection...");
                            }
                        }
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("exception thrown while waiting "
                                         + "for the client to close the "
                                         + "connection : " + t.getMessage());
                        }
                    }
                }
                
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("terminating client [" + clientName + "]");
                }
                
                // The authenticator is disposed after its streams are no longer used, but before
                // they are closed.
                auth.dispose();
                
                if (sos != null) {
                    // Output, input and socket are each closed in their own try block, so one
                    // failing close does not skip the others.
                    try {
                        sos.close();
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("exception thrown while closing the "
                                         + "socket output stream : " 
                                         + t.getMessage());
                        }
                    }
                }
                
                if (sis != null) {
                    try {
                        sis.close();
                    } catch (Throwable t) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("exception thrown while closing the "
                                         + "socket input stream : " 
                                         + t.getMessage());
                        }
                    }
                }
                 
                try {
                    socket.close();
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("exception thrown while closing the "
                                     + "socket : "+ t.getMessage());
                    }
                }

		String info = null;

		// Statistics need a client key. The else-if chain counts only the first failed stage: if
		// authenticate returns false, for example, isInitialized is true and isAuthenticated is
		// false, so only incrAuthenticationFailure runs.
		if ( null != clientKey ) {

		    if ( !isInitialized ) {
		      stats.incrFailedConnections(1);
		      info = "Connection initialisation failed for "; 

		    } else if ( !isAuthenticated ) {

		      stats.incrAuthenticationFailure(1);
		      info = "Connection authentication failed for ";

		    } else if ( !hasSuccessfulOperation ) {

		      stats.incrNumberOfFailedOperations();
		      info = "Request failed for ";

		    }
		}
 
		// log info
		if ( (null != info) && 
		     iLogger.isLoggable(Level.WARNING) ) {
		    // This warning appears only when a stage failed and a client key exists. The failure
		    // detail is added only if an exception was caught.
		    iLogger.warning(info + clientKey);
		    if ( null != failure ) 
			iLogger.warning("\tFailure details :" + failure.getMessage());
		}
  
		// Matches addClientConnection in ServerRun, and it runs whether the connection succeeded
		// or not.
		remClientConnection(clientKey);

                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("client [" + clientName + "] terminated");
                }
            }
        }
          
        /**
         * Wraps the socket input so that reads survive the one-second socket timeout. Every read
         * attempt first checks whether the adaptor is stopping.
         */
        private class InterruptibleInputStream extends InputStream {
            private InputStream in = null;
        
            InterruptibleInputStream(InputStream in) {
                this.in = in;
            }
           
            // IMPLEMENTS InputStream
            public int read() throws IOException {
                while (true) {

                    if (CommandStreamAdaptor.this.isStopRequested()) {
                        CommandStreamUtils.throwInterruptedException();
                    }
                    
                    try {
                        return this.in.read();
                    } catch (IOException io) {
                        // Timeouts and interruptions loop back to the stop check and retry the
                        // read; any other IOException is passed to the caller.
                        if (!(io instanceof InterruptedIOException) &&
                            !(io.getClass().getName().
                            equals("java.net.SocketTimeoutException"))) {
                            
                            throw io;
                        }
                    }
                }
            }
            
            // IMPLEMENTS InputStream
            public int available() throws IOException {
                if (CommandStreamAdaptor.this.isStopRequested()) {
                    CommandStreamUtils.throwInterruptedException();
                }
                
                return in.available();
            }
            
            // IMPLEMENTS InputStream
            public void close() throws IOException {
                in.close();
            }
            
            // IMPLEMENTS InputStream
            public synchronized void mark(int readlimit) {
                in.mark(readlimit);
            }
     
            // IMPLEMENTS InputStream
            public boolean markSupported() {
                return in.markSupported();
            }
            
            // IMPLEMENTS InputStream
            public int read(byte b[], int off, int len) throws IOException {
                while (true) {
                    if (CommandStreamAdaptor.this.isStopRequested()) {
                        CommandStreamUtils.throwInterruptedException();
                    }
                    
                    try {
                        return in.read(b, off, len);
                    } catch (IOException io) {
                        if (!(io instanceof InterruptedIOException) &&
                            !(io.getClass().getName().
                            equals("java.net.SocketTimeoutException"))) {
                            
                            throw io;
                        }
                    }
                }
            }
            
            // IMPLEMENTS InputStream
            public int read(byte b[]) throws IOException {
                while (true) {
                    if (CommandStreamAdaptor.this.isStopRequested()) {
                        CommandStreamUtils.throwInterruptedException();
                    }
                    
                    try {
                        return in.read(b);
                    } catch (IOException io) {
                        if (!(io instanceof InterruptedIOException) &&
                            !(io.getClass().getName().
                            equals("java.net.SocketTimeoutException"))) {
                            
                            throw io;
                        }
                    }
                }
            }
            
            // IMPLEMENTS InputStream
            public synchronized void reset() throws IOException {
                if (CommandStreamAdaptor.this.isStopRequested()) {
                    CommandStreamUtils.throwInterruptedException();
                }
                
                in.reset();
            }

            // IMPLEMENTS InputStream
            public long skip(long n) throws IOException {
                // Unlike the reads, skip and available check for stop only once and do not retry
                // after a timeout.
                if (CommandStreamAdaptor.this.isStopRequested()) {
                    CommandStreamUtils.throwInterruptedException();
                }
                
                return in.skip(n);
            }

            /// IMPLEMENTS 'java.lang.Object'
            public int hashCode() {
                return in.hashCode();
            }
            
            /// IMPLEMENTS 'java.lang.Object'
            protected Object clone() throws CloneNotSupportedException {
                Object clone = super.clone();
                
                ((InterruptibleInputStream)clone).in = in;
                return clone;
            }
               
            /// IMPLEMENTS 'java.lang.Object'
            public boolean equals(Object obj) {
                if (obj instanceof InterruptibleInputStream) {
                    return in.equals(((InterruptibleInputStream)obj).in);
                } else {
                    return false;
                }
            }
            
            /// EXTENDS 'java.lang.Object'
            public String toString() {
                return in.toString();
            }
        }
    }
    
    /**
     * Synchronized so that increments are not lost. The pre-increment makes numbering start at 1
     * after each start.
     */
    private synchronized int incrementTotalClientCount() {
        return ++totalClientCount;
    }
}
