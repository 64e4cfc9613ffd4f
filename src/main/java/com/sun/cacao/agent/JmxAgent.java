/*
 * Builds and runs the JMX agent: it obtains an MBeanServer, chains a DispatchInterceptor in front
 * of its default interceptor and grants root access controllers to user and role principals. It
 * then creates, starts and stops a TLS plus SASL/PLAIN JMXMP connector, an optional JMXMP
 * connector with an empty environment and an optional HTML adaptor. All state is static and
 * shared: the server, the connectors and lazily built key and trust material, guarded by two
 * locks. The expected order is createMBeanServer, registerAdaptorsAndConnectors,
 * startAdaptorsAndConnectors, stopAdaptorsAndConnectors and then cleanMBeanServer, because each
 * step reads fields that the earlier ones set.
 */
package com.sun.cacao.agent;

import com.sun.cacao.agent.auth.AccessControlDispatcher;
import com.sun.cacao.agent.auth.AssertMechanism;
import com.sun.cacao.agent.auth.CacaoCallbackHandler;
import com.sun.cacao.agent.auth.Mechanism;
import com.sun.cacao.agent.auth.RoleMechanism;
import com.sun.cacao.agent.auth.RolePrincipal;
import com.sun.cacao.agent.auth.RootAccessController;
import com.sun.cacao.agent.auth.ThreadLocalAuthenticator;
import com.sun.cacao.agent.auth.UserMechanism;
import com.sun.cacao.agent.auth.UserPrincipal;
import com.sun.cacao.agent.trust.CacaoTrustManager;
import com.sun.cacao.common.instrum.InstrumDefaultForwarder;
import com.sun.cacao.common.instrum.InstrumDefaultForwarderMBean;
import com.sun.cacao.container.Container;
import com.sun.jdmk.JdmkMBeanServer;
import com.sun.jdmk.comm.CommunicatorServerMBean;
import com.sun.jdmk.comm.HtmlAdaptorServer;
import com.sun.jdmk.interceptor.MBeanServerInterceptor;
import com.sun.jdmk.security.sasl.Provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.IntrospectionException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServerMBean;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.jmxmp.JMXMPConnectorServer;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * This class wires up all the components required for CACAO managed entities
 * and provides methods to interact with it.
 */
public class JmxAgent {

    private static Logger logger =
	Logger.getLogger("com.sun.cacao.agent");

    /**
     * Set by createMBeanServer and cleared by cleanMBeanServer; every create, start and stop
     * method reads it through getMBeanServer, so it must be non-null before those run.
     */
    private static MBeanServer mBeanServer;
    /**
     * Stays null if creation fails, so the start and stop methods skip a connector that was never
     * registered.
     */
    private static JMXMPConnectorServer jmxmpConnectorServer = null;
    private static JMXMPConnectorServer insecureJmxmpConnectorServer = null;

    /**
     * Null when no HTML port parameter is configured or registration failed.
     */
    private static HtmlAdaptorServer htmlAdaptor = null;

    // Store the initial interceptor provide by MBeanServer at
    // construct time
    private static MBeanServerInterceptor initialInterceptor;

    // objects that hold security related information
    private static String password = null;
    /**
     * The key and trust caches are filled at most once each and are never reset by the code here.
     */
    private static KeyStore keyStore = null;
    private static KeyStore trustStore = null;
    private static KeyManagerFactory keyMgrFactory = null;
    private static TrustManager trustManagers[] = null;

    /**
     * Guards password, keyStore and keyMgrFactory. Java monitors are reentrant, so
     * getKeyManagerFactory can call getKeyStore and getMasterPassword while already holding this
     * lock.
     */
    private static Object keyLock   = new Object();
    /**
     * A separate lock, so building trust managers never waits on keystore loading.
     */
    private static Object trustLock = new Object();

    /**
     * Fetches the password from AssertMechanism on first use and caches it. If the fetch throws,
     * password stays null and the next call tries again.
     */
    private static String getMasterPassword()
	throws Exception {

	synchronized (keyLock) {
	    if (password == null) {
		password = AssertMechanism.getPassword();
	    }
	}
	return password;
    }

    private static KeyStore getKeyStore()
	throws Exception {

	synchronized (keyLock) {
	    // The keystore path comes from the parameter named below. The same master password checks
	    // the store here and recovers the keys in getKeyManagerFactory.
	    if (keyStore == null) {
		KeyStore ks = KeyStore.getInstance("JKS");
		
		String fileProp = "com.sun.cacao.ssl.keystore.file";

		FileInputStream fis = null;
		try {
		    fis = new FileInputStream(JmxClient.getStringParameter(null,
				fileProp));
		    ks.load(fis, getMasterPassword().toCharArray());
		} finally {
		    if (fis != null) {
			fis.close();
		    }
		}

		// Assigned only after a successful load, so a failed attempt is retried on the next call
		// instead of caching a half-loaded store.
		keyStore = ks;
	    }
	}
	return keyStore;
    }

    /**
     * Initializes a factory of the platform default algorithm from the cached keystore. The result
     * is reused by every later TLS context.
     */
    public static KeyManagerFactory getKeyManagerFactory()
	throws Exception {

	synchronized (keyLock) {
	    if (keyMgrFactory == null) {
		KeyManagerFactory kmf =
		    KeyManagerFactory.getInstance(
			KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(getKeyStore(), getMasterPassword().toCharArray());
		
		keyMgrFactory = kmf;
	    }
	}
	return keyMgrFactory;
    }

    /**
     * Wraps a single CacaoTrustManager in the array form that SSLContext.init expects.
     */
    public static TrustManager[] getTrustManagers()
	throws Exception {
	
	synchronized (trustLock) {
	    if (trustManagers == null) {
		CacaoTrustManager ctm = new CacaoTrustManager();

		ctm.init();
		// Published only after init succeeds, so an init failure leaves the cache empty for a
		// retry.
		trustManagers = new TrustManager[] { ctm };
	    }
	}
	return trustManagers;
    }


    /**
     * Return the component's <code>MBeanServer</code>.
     *
     * @return  The component's <code>MBeanServer</code>.
     */
    public static synchronized MBeanServer getMBeanServer() {
	// Returns null before createMBeanServer has run or after cleanMBeanServer.
	return mBeanServer;
    }

    /**
     * Create and return the component's <code>MBeanServer</code>.
     *
     * <p>If the <code>java.lang.management.ManagementFactory</code> class exists,
     * then we will try to obtain the platform <code>MBeanServer</code> by using the
     * <code>getPlatformMBeanServer</code> public static method of the
     * <code>ManagementFactory</code> class.</p>
     *
     * <p>If the platform <code>MBeanServer</code> is not available, then we try to 
     * establish the agent <code>MBeanServer</code> by using the <code>createMBeanServer()</code>
     * method of the <code>MBeanServerFactory</code> class. If there already exists an
     * agent <code>MBeanServer</code> in the current JVM then we will return this MBeanServer
     * instance. If there is not an existing agent <code>MBeanServer</code>, then
     * the <code>createMBeanServer()</code> method will create a new one.</p>
     *
     * <p>In both cases, the agent <code>MBeanServer</code> must support the <code>JdmkMBeanServer</code>
     * interface.</p>
     *
     * @return  The component's <code>MBeanServer</code>.
     *
     * @exception IntrospectionException if the MBeanServer does not support the required interface.
     */
    public static MBeanServer createMBeanServer() throws IntrospectionException {

	MBeanServer agentMBeanServer = null;

	// First we try to find the platform MBeanServer.
	try {
	    // use reflection to invoke the ManagementFactory class
	    Class clazz = Class.forName("java.lang.management.ManagementFactory");
	    // Reflection keeps this working when the class is absent. Any Throwable, including
	    // ClassNotFoundException, falls through to the factory path below.
	    Method m = clazz.getMethod("getPlatformMBeanServer", new Class[]{});
	    agentMBeanServer = (MBeanServer) m.invoke(null, new Object[]{});
	} catch (Throwable x) {
	    // expected when no platform MBeanServer is available.
	    logger.fine("No platform MBean Server available");
	}
	if (agentMBeanServer == null) {
	    // Then we try tree establish the agent MBeanServer by looking at 
	    // the list of MBean servers registered in the the MBeanServerFactory.
	    //
	    MBeanServer newMBS = MBeanServerFactory.createMBeanServer();
	    // The list cannot be empty because newMBS was just created and registered with the
	    // factory; element 0 is taken as the agent server.
	    ArrayList pseudoMBSList = MBeanServerFactory.findMBeanServer(null);
	    agentMBeanServer = (MBeanServer)pseudoMBSList.get(0);
	    
	    // Release the newly created MBeanServer if an earlier one
	    // is used as the agent MBeanServer.
	    //
	    if (newMBS != agentMBeanServer) {
		// Releasing drops the factory's reference, so the unused server does not remain in later
		// findMBeanServer results.
		MBeanServerFactory.releaseMBeanServer(newMBS);
	    }
	}

	// Checked after both paths, because the interceptor calls below need the JdmkMBeanServer
	// methods.
	if (!(agentMBeanServer instanceof JdmkMBeanServer)) {
	    throw new IntrospectionException("MBeanServer does not support JdmkMBeanServer");
	}

	// This will give all authenticate users all rights on all objects.

	Class[] principalClasses = { 
	    UserPrincipal.class
	    ,
	    RolePrincipal.class
	};
	// One controller instance is shared by both principal classes.
	RootAccessController controller = new RootAccessController();
	    
	Map principalMap = AccessControlDispatcher.getPrincipalMap();
	for (int i = 0; i < principalClasses.length; i++) {
	    // Locks the shared map so the get-then-put below is atomic. The controller is appended
	    // after any controllers already listed for the class, and a second call to
	    // createMBeanServer appends it again.
	    synchronized (principalMap) { 
		LinkedList controlList =
		    (LinkedList)principalMap.get(principalClasses[i]);
		if (controlList == null) {
		    controlList = new LinkedList();
		    controlList.addLast(controller);
		    principalMap.put(principalClasses[i], controlList);
		} else {
		    controlList.addLast(controller);
		}
	    }
	}

	logger.finer("Get the default MBeanInterceptor");
	// The default interceptor becomes the next link of the DispatchInterceptor and is also saved
	// in initialInterceptor, so cleanMBeanServer can restore the original chain.
	MBeanServerInterceptor defaultInterceptor =
	    ((JdmkMBeanServer)agentMBeanServer).getMBeanServerInterceptor();

	logger.finer("Create the DispatchInterceptor");
	MBeanServerInterceptor nextInterceptor =
	    new DispatchInterceptor(agentMBeanServer, defaultInterceptor);

	logger.finest("Set DispatchInterceptor as default interceptor");
	((JdmkMBeanServer)agentMBeanServer).setMBeanServerInterceptor(nextInterceptor);

	// The fields are set only after the interceptor is installed, so a failed type check leaves
	// them unchanged.
	mBeanServer = agentMBeanServer;
	initialInterceptor = defaultInterceptor;

	return agentMBeanServer;
    }
    
    /**
     * Clean the component's <code>MBeanServer</code>. Remove the 
     * appropriate interceptor.
     * 
     * @exception IllegalArgumentException if the Initial MBeanServerInterceptor is null
     */
    public static void cleanMBeanServer() throws RuntimeException {

	// Makes repeated calls, or a call before createMBeanServer, a no-op.
	if (mBeanServer == null) {
	    logger.finest("Not need to clean MBeanServer");
	    return;
	}

	// Even when restoring fails, the field is cleared before rethrowing, so the next call returns
	// early.
	try {
	    ((JdmkMBeanServer)mBeanServer).setMBeanServerInterceptor(initialInterceptor);
	} catch (IllegalArgumentException iae) {
	    logger.warning("Initial interceptor is null");
	    mBeanServer = null;
	    throw iae;
	}

	mBeanServer = null;
    }


    /*
     * Creates the HTML adaptor
     */
    private static void createHTMLAdaptor()
	throws java.io.IOException {

	// create the insecure port.
	int portNumber;
	// A missing port parameter is reported as IllegalArgumentException. The method then returns
	// and leaves htmlAdaptor null, so no adaptor is started.
	try {
	    portNumber = JmxClient.getIntParameter(null,
				"com.sun.cacao.insecure.html.adaptor.port");
	} catch (IllegalArgumentException ex) {
	    // no port number, so don't create an insecure adaptor
	    return;
	}
	
	// Logged at SEVERE, which is shown at the default logging level.
	logger.severe("Opening an insecure html adaptor on port " +
		portNumber);
	
	try {
	    ObjectName htmlAdaptorName =
		Container.getCacaoObjectNameFactory().getObjectName(
					CommunicatorServerMBean.class
					, "html");
	    // The adaptor is registered under the name that stopAdaptorsAndConnectors never looks up;
	    // it is only stopped there.
	    htmlAdaptor = new HtmlAdaptorServer(portNumber);
	    getMBeanServer().registerMBean(htmlAdaptor,
				       htmlAdaptorName);
	} catch (Exception e) { 
	    logger.warning("unable to register HTML adaptor:" + e.getMessage());
	    logger.log(Level.WARNING, "caught exception", e);
	    // Resetting on any failure keeps startAdaptorsAndConnectors from starting an adaptor that
	    // was built but not registered.
	    htmlAdaptor = null;
	}
    }


    /*
     * Creates the JMXMP connector
     */

    private static void createJMXMPConnector() {

	// All setup sits in one try: a missing port, a keystore error or a registration failure all
	// leave jmxmpConnectorServer null.
	try {
	    // Register the authentication mechanisms
            Mechanism[] mechanisms =
		{
                    new UserMechanism(), new RoleMechanism(), new AssertMechanism(),
                };
            for (int i = 0; i < mechanisms.length; i++) {
                // Mechanisms are keyed by getName in a shared map, so a repeat call replaces
                // entries rather than adding duplicates.
                CacaoCallbackHandler.getMechanisms().put(mechanisms[i].getName(),
			mechanisms[i]);
            }

	    Map environment = new HashMap();

	    SSLContext context = SSLContext.getInstance("TLS");

	    // create the service and add it in list of security providers.
	    Security.addProvider(new Provider());
	    // Clients negotiate TLS first, then SASL/PLAIN over the encrypted channel.
	    environment.put("jmx.remote.profiles",
		"TLS SASL/PLAIN");
	    environment.put("jmx.remote.authenticator", new ThreadLocalAuthenticator());

	    // A null SecureRandom lets JSSE choose its default source. The key and trust material come
	    // from the lazily built caches above.
	    context.init(getKeyManagerFactory().getKeyManagers(),
		    getTrustManagers(),
		    null);

	    // get the port number that we're going to register the 
	    // security service with
	    int portNumber = 
		JmxClient.getIntParameter(null,
			"com.sun.cacao.jmxmp.connector.port");
	    // Each connector gets its own handler instance.
	    environment.put("jmx.remote.sasl.callback.handler",
			new CacaoCallbackHandler());

	    // request, but do not require, client certificates.
	    environment.put("jmx.remote.tls.want.client.authentication", "true");

	    // Provide a socket factory that can provide client
	    // certificates
	    environment.put("jmx.remote.tls.socket.factory",
		context.getSocketFactory());

	    JMXServiceURL url = new JMXServiceURL("service:jmx:jmxmp://localhost:"
					    + portNumber);
	    // The connector is bound to the current server, so createMBeanServer must have run first.
	    jmxmpConnectorServer = new JMXMPConnectorServer(url, environment, getMBeanServer());
	    ObjectName jmxmpAdaptorName =
		Container.getCacaoObjectNameFactory().getObjectName(
		    JMXConnectorServerMBean.class
		    , "jmxmp");
	    getMBeanServer().registerMBean(jmxmpConnectorServer, jmxmpAdaptorName);
	} catch (Exception e) {
	    logger.warning("unable to register JMXMP connector:" +
			   e.getMessage());
	    logger.log(Level.WARNING, "caught exception", e);
	    jmxmpConnectorServer = null;
	}
    }
    
    /**
     * Creates an insecure JMXMP connector
     */
    
    private static void createInsecureJMXMPConnector() {
	int portNumber;

	// first check that there is an insecure port.
	try {
	    // Same convention as the HTML port: no parameter means no connector and a quiet return.
	    portNumber = JmxClient.getIntParameter(null,
			"com.sun.cacao.insecure.jmxmp.connector.port");
	} catch (IllegalArgumentException ex) {
	    return;
	}

	try {
	    logger.severe("Opening an insecure JMXMP connector on port " +
		portNumber);

	    Map environment = new HashMap();
	    // The environment is empty, so no TLS profile, SASL profile or authenticator is configured
	    // for this connector.
	    JMXServiceURL url = new JMXServiceURL("jmxmp", "localhost", portNumber);
	    insecureJmxmpConnectorServer = new JMXMPConnectorServer(url, environment, getMBeanServer());
	    ObjectName jmxmpAdaptorName =
		Container.getCacaoObjectNameFactory().getObjectName(
		    JMXConnectorServerMBean.class
		    , "jmxmp-insecure");
	    getMBeanServer().registerMBean(insecureJmxmpConnectorServer,
		jmxmpAdaptorName);
	} catch (Exception e) {
	    logger.warning("unable to register insecure JMXMP connector:" +
			   e.getMessage());
	    logger.log(Level.WARNING, "caught exception", e);
	    // Reset to null so start and stop skip a connector that failed to register.
	    insecureJmxmpConnectorServer = null;
	}
    }

    /**
     * Registers the adaptors and connectors
     */
    public static final void registerAdaptorsAndConnectors() {
	// Each create method handles its own registration errors. The outer catch covers exceptions
	// that escape, such as IOException from createHTMLAdaptor, and any such exception skips the
	// creators that follow it.
	try {
	    createJMXMPConnector();
	    createInsecureJMXMPConnector();
	    createHTMLAdaptor();
	} catch (Exception e) {
	    logger.log(Level.WARNING, "caught exception", e);
	}
    }


    /**
     * Starts the adaptors and connectors
     */
    public static final boolean startAdaptorsAndConnectors() {

	// Becomes true only when the TLS connector starts; the other two outcomes do not affect it.
	boolean addedRuntimeMBeans = false;

	if (htmlAdaptor != null) {
	    try {
		htmlAdaptor.start();
	    } catch (Exception e) {
		logger.log(Level.WARNING, "caught exception", e);
	    }
	}

	if (jmxmpConnectorServer != null) {
	    // A fresh forwarder per connector is installed before start, so every remote request goes
	    // through it from the first connection on.
	    InstrumDefaultForwarder insDefForwarder = 
		new InstrumDefaultForwarder(getMBeanServer());

	    jmxmpConnectorServer.setMBeanServerForwarder(insDefForwarder);
	    
	    try {
                ObjectName objectName = 
		    Container.getCacaoObjectNameFactory().getObjectName(
                        InstrumDefaultForwarderMBean.class
                        , "jmxmp");
                // A registration failure is only logged, and the connector is still started below.
                getMBeanServer().registerMBean(insDefForwarder, objectName);
            } catch (Exception me) {
                logger.log(Level.WARNING,
                    "caught exception while registering jmxmp forwarder", me);
            }	    

	    try {
		jmxmpConnectorServer.start();
		// Set only after start returns without an exception.
		addedRuntimeMBeans = true;
	    } catch (Exception e) {
		logger.log(Level.WARNING, "caught exception", e);
	    }
	}

	if (insecureJmxmpConnectorServer != null) {
	    InstrumDefaultForwarder insDefForwarder = 
		new InstrumDefaultForwarder(getMBeanServer());

	    insecureJmxmpConnectorServer.setMBeanServerForwarder(
		insDefForwarder);

	    try {
                ObjectName objectName = 
		    Container.getCacaoObjectNameFactory().getObjectName(
                        InstrumDefaultForwarderMBean.class
                        , "jmxmp-insecure");
                getMBeanServer().registerMBean(insDefForwarder, objectName);
            } catch (Exception me) {
                logger.log(Level.WARNING, "caught exception while " +
		    "registering jmxmp-insecure forwarder", me);
            }

	    try {
		// A start failure here is logged and does not change the return value.
		insecureJmxmpConnectorServer.start();
	    } catch (Exception e) {
		logger.log(Level.WARNING, "caught exception", e);
	    }
	}

	return addedRuntimeMBeans;
    }

    /**
     * Stops the protocol adaptors and connectors
     */
    public static final void stopAdaptorsAndConnectors() {
	// One try covers everything, so an exception in an earlier block skips the remaining stops.
	try {

	    if (jmxmpConnectorServer != null) {
                ObjectName objectName = 
		Container.getCacaoObjectNameFactory().getObjectName(
                InstrumDefaultForwarderMBean.class
                , "jmxmp");

                // The forwarder's registration in startAdaptorsAndConnectors may have failed, so
                // it is checked first. The connector name is unregistered without a check because
                // a non-null field means createJMXMPConnector registered it.
                if (getMBeanServer().isRegistered(objectName)) {
                    getMBeanServer().unregisterMBean(objectName);
                }
                ObjectName cName = 
		    Container.getCacaoObjectNameFactory().getObjectName(
                    JMXConnectorServerMBean.class
                    , "jmxmp");
                getMBeanServer().unregisterMBean(cName);
                // Unregistration happens before stop, so the connector's MBean is removed even
                // though stopping it closes client sessions afterwards.
                jmxmpConnectorServer.stop();
            }
            
	    if (insecureJmxmpConnectorServer != null) {
                ObjectName objectName = 
		    Container.getCacaoObjectNameFactory().getObjectName(
                        InstrumDefaultForwarderMBean.class
                        , "jmxmp-insecure");
                // Same check as for the TLS connector, using the -insecure names.
                if (getMBeanServer().isRegistered(objectName)) {
                    getMBeanServer().unregisterMBean(objectName);
                }
                ObjectName cName =
		    Container.getCacaoObjectNameFactory().getObjectName(
                    JMXConnectorServerMBean.class
                    , "jmxmp-insecure");
                getMBeanServer().unregisterMBean(cName);
                insecureJmxmpConnectorServer.stop();
            }
            
	    if (htmlAdaptor != null) {
		// The HTML adaptor is stopped but stays registered under its html name.
		htmlAdaptor.stop();
	    }
	} catch (Exception e) {
	    logger.log(Level.WARNING, "caught exception", e);
	}
    }
}
