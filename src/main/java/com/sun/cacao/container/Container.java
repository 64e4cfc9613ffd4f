/*
 * Runs the container's lifecycle. start loads the configuration, checks the JMXMP port, sets up
 * logging, loads the native library and builds the container Subject. init then runs as that
 * Subject: it creates the MBeanServer, registers the core MBeans and the adaptors, deploys the
 * modules and finally starts the connectors. Deployment and shutdown both work in repeated passes
 * over dependency links kept in two shared structures, started and name2ModuleInformation, which
 * every deploy and undeploy updates together. stop works in the reverse order: modules, then
 * connectors, then core MBeans. The public lifecycle methods are synchronized on the class, and a
 * non-null mbs marks a running container.
 */
package com.sun.cacao.container;

import com.sun.cacao.Dependency;
import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.ObjectNameFactoryInterface;
import com.sun.cacao.agent.StandardNotificationEmitterMBean;
import com.sun.cacao.agent.auth.AssertMechanism;
import com.sun.cacao.agent.auth.UserPrincipal;
import com.sun.cacao.agent.auth.AccessControl;
import com.sun.cacao.agent.auth.AccessControlMBean;
import com.sun.cacao.agent.JmxAgent;
import com.sun.cacao.agent.trust.CacaoTrustStore;
import com.sun.cacao.agent.trust.CacaoTrustStoreMBean;
import com.sun.cacao.common.instrum.InstrumConfiguration;
import com.sun.cacao.common.instrum.impl.InstrumStats;
import com.sun.cacao.common.instrum.InstrumTimes;
import com.sun.cacao.common.utils.impl.ContainerUtils;
import com.sun.cacao.Cacao;
import com.sun.cacao.CacaoMBean;
import com.sun.cacao.ModuleLifecycleManager;
import com.sun.cacao.ModuleLifecycleManagerMBean;
import com.sun.cacao.ModuleManager;
import com.sun.cacao.ModuleManagerMBean;
import com.sun.cacao.logging.LoggingInit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.IntrospectionException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.security.auth.Subject;
import javax.xml.parsers.FactoryConfigurationError;

import org.xml.sax.SAXException;

/**
 * Holds the container's whole state in static fields: configuration, the MBeanServer, deployed
 * modules and their dependency links. There is one container per class loader, and start() refuses
 * a second start while an MBeanServer is set.
 */
public class Container {

    /**
     * Read by getVersion, which caches whatever it finds on the first call.
     */
    public final static String   VERSION_KEY = "cacao.version";
    /**
     * Its value is a comma-separated list that getSupportedVersions(String) parses.
     */
    public final static String   VERSION_SUPPORTED_KEY = "cacao.version.compatibility.list";
    /**
     * The standard MBeanServerDelegate name; init reads its specification attributes only to log
     * them.
     */
    public final static String MBEAN_SRV_DELEGATE_ON = "JMImplementation:type=MBeanServerDelegate";
    /**
     * registerModules lists this directory first and the well-known directory second.
     */
    public final static String CACAO_MODULES_REGISTERED_DIR = "cacao.modules.registered.dir";
    /**
     * Listing order matters only inside each group, because registerModules later splits the
     * descriptors into container and user modules by name.
     */
    public final static String CACAO_MODULES_WELLKNOWN_DIR = "cacao.modules.wellknown.dir";
    public final static String USE_J2ME = "use.j2me";
    /**
     * getCacaoLibraryDir starts from this property.
     */
    public final static String CACAO_LIB_DIR = "cacao.lib.dir";
    public final static String CACAO_INSTALL_RT_BASE_DIR = "cacao.install.rt.base.dir";
    public final static String CACAO_INSTALL_ETC_BASE_DIR = "cacao.install.etc.base.dir";
    public static final String SUEXEC_PATH_PROPERTY = "suexec.path";
    public static final String AUDIT_ENABLED_PROPERTY = "audit.enabled";
    public static final String AUDIT_READS_PROPERTY = "audit.reads";
    public final static String AUDIT_DAEMON_PROPERTY = "audit.daemon";
    public final static String SNMP_ADAPTOR_PORT = "com.sun.cacao.snmp.adaptor.port";
    public final static String SNMP_TRAP_PORT = "com.sun.cacao.snmp.adaptor.trap.port";
    public final static String COMMANDSTREAM_ADAPTOR_PORT = "com.sun.cacao.commandstream.adaptor.port";
    public final static String CACAO_INSTANCE_NAME = "cacao.instance.name";
    public final static String CACAO_DEFAULT_INSTANCE_NAME = "default";

    private static Logger logger = Logger.getLogger("com.sun.cacao.container.impl");

    static {
        // Remove the Solaris PKCS11 provider unless explicitly disabled
        String noworkaround =
            System.getProperty("cacao.pkcs11workaround.disable");
        // Boolean.valueOf(String) is true only for "true" in any case, so if the property is
        // absent the provider is removed. This runs once, when the class loads.
        if (!Boolean.valueOf(noworkaround)) {
             Security.removeProvider("SunPKCS11-Solaris");
        }
    }

    /**
     * The domain handed to ObjectNameFactory, so every core and module MBean name built here falls
     * under it.
     */
    public final static String CONTAINER_DOMAIN_NAME = "com.sun.cacao";

    public final static String VERSION_1_0 = "1.0";
    public final static String VERSION_1_1 = "1.1";
	public final static String VERSION_2_0 = "2.0";
    private final static String COMPATIBILITY_MODULE_NAME =
        "com.sun.cacao.compatibility1.0";
    /**
     * The key that setDeploymentDescriptorCanonicalPath looks up in a module's companion
     * .properties file.
     */
    private static String CANONICAL_PATH_KEY = "canonicalPath";
    /**
     * Set true when module shutdown begins and cleared at the end of stop, so it is true only
     * while a stop is in progress.
     */
    private static boolean isShuttingDown = false;
    /**
     * Decides how a startup failure is reported: while true it is thrown to the caller, and while
     * false it is printed as status 1 followed by System.exit. Only main clears it.
     */
    private static boolean isEmbeddedInstance = true;
    /**
     * Created in init before the core MBeans are registered. stopModulesAndConnectors uses it to
     * send the shutdown notification, so it must exist whenever mbs is set.
     */
    private static Cacao cacaoMBean = null;

    /**
     * Cached by getVersion after its first call.
     */
    private static String version;
    private static final String DEFAULT_VERSION_MSG = "Unknown - see package version";
    /**
     * Loaded lazily by getProperty or explicitly by start; start(String, String) reloads an
     * existing one in place.
     */
    private static PropertiesManager containerProperties = null;
    /**
     * Monitor for the lazy load in getProperty and for the load or reload in start(String,
     * String).
     */
    private static Object containerPropertiesLock = new Object();
    /**
     * Descriptors of deployed modules in deploy order. Membership by name is what decides whether
     * a dependency is satisfied.
     */
    private static List started = Collections.synchronizedList( new ArrayList() );
    /**
     * Maps a module name to its ModuleInformation, whose relying-module set names the deployed
     * modules that depend on it.
     */
    private static Map name2ModuleInformation = Collections.synchronizedMap(new HashMap());
    /**
     * Null when the XML parser factory could not be configured; registerModules then returns at
     * once.
     */
    private static Parser parser;
    /**
     * Cached by getSupportedVersions() on its first call.
     */
    private static Set supportedVersions;

    /**
     * Created in internalStart, so every deploy and undeploy needs an earlier start. Each start
     * replaces them, which resets the counts to zero.
     */
    private static InstrumStats deploys = null;
    private static InstrumStats undeploys = null;

    /**
     * Holds a raw clock reading during init and an elapsed time once init finishes.
     */
    private static long startDurationTime = 0;
    /**
     * The standard JMX system property that names the MBeanServerBuilder class MBeanServerFactory
     * uses.
     */
    private final static String MBEAN_SERVER_PROPERTY_KEY = "javax.management.builder.initial";
    private static final String JDMK_MBEAN_SERVER = "com.sun.jdmk.JdmkMBeanServerBuilder";

    /**
     * Starts true and is cleared by internalStart, so code running in a JVM where the container
     * never started sees test mode.
     */
    private static boolean inUnitTest = true;

    /**
     * Built in internalStart. init, stop, deployModule and undeployModule all run their work
     * through Subject.doAs with it.
     */
    private static Subject containerSubject = null;
    /**
     * Created on first use by getCacaoObjectNameFactory and kept for the life of the class.
     */
    private static ObjectNameFactoryInterface objectNameFactory = null;
    /**
     * Set by init and cleared at the end of stop; start and stop test it to tell whether the
     * container is running.
     */
    private static MBeanServer mbs;
    /**
     * -1 means the uid has not been computed yet.
     */
    private static int containerProcessUid = -1;

    /**
     * True until the first internalStart.
     */
    public static boolean isInUnitTest() {
        return inUnitTest;
    }

    /**
     * Returns null before the first start.
     */
    public Subject getContainerSubject() {
        return containerSubject;
    }

    /**
     * Gets the desired property.
     * @param propertyName of the desired property.
     * @return String - Value of the desired property of null if the property cannot be found.
     */
    public static String getProperty( String propertyName ) {
        // The default properties are loaded lazily under the lock. On failure containerProperties
        // stays null, so the next call tries again and returns null again.
        synchronized (containerPropertiesLock) {
            if ( containerProperties == null ) {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("Calling getProperties using default");
                try {
                    containerProperties = new PropertiesManager();
                } catch (Exception e) {
                    if (logger.isLoggable(Level.WARNING))
                        logger.warning("default properties not found");
                    return null;
                }
            }
        }
        // The read happens outside the lock, since containerProperties is non-null by this point.
        return containerProperties.getProperty(propertyName);
    }

    /**
     * Gets the desired property.
     * @param propertyName of the desired property.
     * @param defaultVal the default value for propertyName if its value cannot be found.
     * @return String - Value of the desired property of defaultVal if the property cannot be found.
     */
    public static String getProperty( String propertyName, String defaultVal ) {
        // Only null is replaced by defaultVal; an empty string is returned as it is.
        String result = getProperty( propertyName );
        if ( result == null )
            return defaultVal;
        else
            return result;
    }

    /**
     * DEPRECATED METHOD
     * Start the Cacao framework using the following configuration file and
     * password.
     * @param properties the properties for Cacao configuration.
     * @param password the password used to read daemon private key.
     * @throws IllegalArgumentException
     * @throws IntrospectionException
     * @throws Exception
     */
    public static synchronized void start( File properties, String password ) throws IllegalArgumentException, IntrospectionException, Exception {
        logger.fine("Use of deprecated Container.start() API in Cacao");
        // This overload records the file's absolute path in cacao.properties, replaces
        // containerProperties with one read from that file, and goes straight to internalStart.
        System.setProperty("cacao.properties", properties.getAbsolutePath());
        containerProperties = new PropertiesManager(properties);
        internalStart(password);
    }

    /**
     * Start the Cacao framework using the following configuration directory and
     * password.
     * @param cacaoConfigDir the cacao configuration directory.
     * @param password the password used to read daemon private key.
     * @throws IllegalArgumentException
     * @throws IntrospectionException
     * @throws Exception
     */
    public static synchronized void start(String cacaoConfigDir, String password)
        throws IllegalArgumentException, IntrospectionException, Exception {

        /*
         * Refuse to start Cacao twice.
         */
        if (getMbs() != null) {
            // Cacao is started.
            throw new Exception("Cacao is already running");
        }

       /*
         * Make sure the password is not null.
         */
        if (password == null)
            throw new IllegalArgumentException("Password must be different from null");

        // An existing PropertiesManager is reloaded in place rather than replaced. Any load
        // failure becomes an IllegalArgumentException without its cause, and cacao.config.dir is
        // set only after a successful load.
        if (cacaoConfigDir != null) {
            try {
                synchronized (containerPropertiesLock) {
                    if (containerProperties == null) {
                        containerProperties = new PropertiesManager(cacaoConfigDir);
                    } else {
                        containerProperties.reLoadProperties(cacaoConfigDir);
                    }
                }
                System.setProperty("cacao.config.dir", cacaoConfigDir);
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot load configuration");
            }
        } else {
            // A standalone instance (see main) cannot report an exception, so it prints status 1
            // and exits instead of throwing.
            try {
                containerProperties = new PropertiesManager();
            } catch (Exception e) {
                if (isEmbeddedInstance) {
                    throw new IllegalArgumentException("Cannot load properties file");
                } else {
                    System.err.println("Unable to load default properties");
                    ContainerUtils.printContainerStatus(1);
                    System.exit(1);
                }
            }
        }
        // Both branches reach this point with containerProperties loaded; a standalone load
        // failure has already exited the process.
        internalStart(password);
    }

    private static void internalStart(String password)
        throws IllegalArgumentException, IntrospectionException, Exception {

        // Cleared first, so everything reached during startup sees non-test mode.
        inUnitTest = false;

        /*
         * In Cacao, we will always use the JDMK MBeanServer implementation.
         */
        System.setProperty(MBEAN_SERVER_PROPERTY_KEY, JDMK_MBEAN_SERVER);

        // The JMXMP port must be set, and both "" and "-1" are rejected. This is checked before
        // logging, the parser and the native library are touched.
        String jmxmpPort = getProperty("com.sun.cacao.jmxmp.connector.port");
        if (jmxmpPort == null || jmxmpPort.equals("") || jmxmpPort.equals("-1")) {
            throw new Exception("JMXMP port invalid value");
        }

        LoggingInit.init();

        // A parser failure is not fatal. parser stays null, and registerModules then deploys
        // nothing.
        try {
            parser = new Parser();
        } catch (FactoryConfigurationError pce) {
            logger.severe("No module could be loaded (deployment parser cannot be loaded).");
        }

        // containerProperties is non-null here, because both start overloads load it before
        // calling internalStart.
        logger.info("Cacao properties : " + containerProperties.toString());

        LoggingInit.initInstrumLogging();

        /*
         * Mark the start duration time.
         */
        startDurationTime = InstrumTimes.getNsTime();
        // Each start gets fresh counters, and createContainerMBeans publishes these objects under
        // fixed names later in init.
        deploys = new InstrumStats();
        undeploys = new InstrumStats();
        // Load the cacao native runtime library
        try {
            // For example, with the lib dir "/opt/c/lib" on SunOS sparcv9 the library path is
            // "/opt/c/lib/sparcv9/libcacao_cacao.so". A load failure is logged and rethrown, which
            // aborts startup.
            String library = getCacaoLibraryDir() + "/" + "libcacao_cacao.so";
            Runtime.getRuntime().load(library);
        } catch (UnsatisfiedLinkError ule) {
            logger.log(Level.WARNING,
                       "Unable to load cacao native runtime library" +
                       ule);
            throw ule;
        }

        // Start Cacao syslog support
        try {
            // Syslog is optional, so a failure here is only logged.
            LoggingInit.addSyslogHandler();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to start Cacao syslogging");
        }

        // The first getVersion call fixes the version string for the rest of the process.
        logger.info("Cacao starting... version: " + getVersion());
        logger.info("Java version " + System.getProperty("java.version") +
            " vendor " + System.getProperty("java.vendor") +
            " OS: " + System.getProperty("os.name") +
            " arch: " + System.getProperty("os.arch")
            );

        // The password is stored before the container Subject is built from the current user name.
        AssertMechanism.setPassword(password);

        // The Subject is named after the JVM's user.name property.
        containerSubject = AssertMechanism.createSubject(System.getProperty("user.name"), true);

        // init runs as the container subject. An exception from init reaches start()'s caller
        // wrapped in PrivilegedActionException.
        PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    Container.init();
                    return null;
                }
            };
        Subject.doAs(containerSubject, action);
    }

    /**
     * Stop the Cacao framework.
     */
    public static synchronized void stop() {
        /*
         * Nothing to do if Cacao is not running.
         */
        if (getMbs() == null) {
            return;
        }

        // Module shutdown, core MBean unregistration and MBeanServer cleanup all run together as
        // the container Subject.
        try {
            PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    // Modules and connectors go down before the core MBeans are unregistered.
                    Container.stopModulesAndConnectors();

                    ObjectNameFactoryInterface factory = getCacaoObjectNameFactory();
                    // Unregister the core mbeans
                    try {
                        // Each MBean interface class is loaded once and cached in its static
                        // field. All four unregistrations share one try block, so the first
                        // failure skips the remaining ones.
                        mbs.unregisterMBean(factory.getObjectName(CacaoMBean.class,null));
                        mbs.unregisterMBean(factory.getObjectName(AccessControlMBean.class,null));
                        mbs.unregisterMBean(factory.getObjectName(ModuleLifecycleManagerMBean.class,null));
                        mbs.unregisterMBean(factory.getObjectName(CacaoTrustStoreMBean.class,null));
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Should never fail to unregister cacao's MBeans", e);
                    }

                    // Runs after the core MBeans are gone, whether or not their unregistration
                    // succeeded.
                    JmxAgent.cleanMBeanServer();

                    return null;
                }
            };
            // Any exception thrown inside the action is dropped, and mbs is then cleared
            // regardless.
            Subject.doAs(containerSubject, action);
        } catch (PrivilegedActionException e) {
        }

        // Logged even when the privileged action failed.
        logger.info("Cacao daemon stopped");

        // Cleared last, which lets stop() return early next time and lets start() run again.
        isShuttingDown = false;
        mbs = null;
    }

    public static String getCacaoLibraryDir() {

        // For example, with the lib dir "/opt/c/lib", SunOS on amd64 gives "/opt/c/lib/amd64",
        // while Linux on amd64 gives "/opt/c/lib" unchanged.
        String libdir = getProperty(Container.CACAO_LIB_DIR);

        // os.name must equal "SunOS" exactly, so no other operating system gets an architecture
        // subdirectory.
        if (System.getProperty("os.name").equals("SunOS")) {
            // The Cacao shared native library could be either in
            // $PREFIX/lib or in $PREFIX/lib/sparcv9 (sparc 64 bits)
            // or in $PREFIX/lib/amd64 (amd 64 bits)
            String arch = System.getProperty("os.arch");
            // Only these two architectures use a subdirectory; everywhere else the property is
            // returned as it is.
            if (arch.equals("sparcv9") || arch.equals("amd64")) {
                libdir += ("/" + arch);
            }
        }

        return libdir;
    }

    private static void printUsage() {
        System.err.println("Container should be called with no arguments,\n" +
                "setting cacao.config.dir to point to config directory");
    }

    /**
     * Takes no arguments. The password is the first line of the file named by the system property
     * or, failing that, the first line of stdin.
     */
    public static void main(String[] args) {

        // check arguments
        if (args.length != 0) {
            // The usage text goes to stderr, and no status line is printed before the exit with 1.
            printUsage();
            System.exit(1);
        }

        String password = null;

        // take the password from file, if file name is given
        // otherwise take the password from stdin
        String passwordFile =
            System.getProperty("com.sun.cacao.ssl.keystore.password.file");
        try {
            // An empty property value is treated as absent.
            if ((passwordFile != null) && (passwordFile.length() > 0)) {
                logger.finest("reading secret password from " + passwordFile);

                InputStream  is = null;
                try {
                    is = new FileInputStream(passwordFile);
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);

                    // Only the first line is used, without its terminator. An empty file gives
                    // null, which start rejects with IllegalArgumentException, so main prints
                    // status 1 and exits.
                    password = br.readLine();
                } finally {
                    if (is != null) {
                        // Only the underlying stream is closed; the readers wrapped around it are
                        // simply dropped.
                        is.close();
                    }
                 }
            } else {
                // This value is used only in the error message.
                passwordFile = "stdin";

                InputStreamReader isr = new InputStreamReader(System.in);
                BufferedReader br = new BufferedReader(isr);
                // System.in is left open. At end of input readLine gives null, which is handled
                // like an empty file.
                password = br.readLine();

            }
        } catch (IOException e) {
            // At this point passwordFile names either the file or "stdin".
            String error = "Unable to read secret from " + passwordFile;
            logger.log(Level.SEVERE, error, e);
            System.err.println(error);
            ContainerUtils.printContainerStatus(1);
            System.exit(1);
        }

        try {
            // Set before start() so that startup failures exit the process instead of throwing.
            isEmbeddedInstance = false;
            // The cast selects start(String, String), whose null config dir loads the default
            // properties; a bare null would be ambiguous with start(File, String).
            start((String)null, password);
            // Status 0 is reported only after start() returns.
            ContainerUtils.printContainerStatus(0);
        } catch (Exception e) {
            // Any exception from start lands here, including a PrivilegedActionException wrapping
            // a failure in init, and only its message is printed.
            System.err.println("Unable to start cacao error " + e.getMessage());
            ContainerUtils.printContainerStatus(1);
            System.exit(1);
        }
    }

    public static ObjectNameFactoryInterface getCacaoObjectNameFactory() {
        // One factory serves the whole process, so the names built at registration match the names
        // later used to unregister.
        if (objectNameFactory == null)
            objectNameFactory = new ObjectNameFactory(Container.CONTAINER_DOMAIN_NAME);
        return objectNameFactory;
    }

    private static void init() throws IntrospectionException, Exception {

        // From this point getMbs() is non-null, so start() refuses to run again until stop()
        // clears mbs.
        mbs = JmxAgent.createMBeanServer();

        // The JMX version is only logged, and a failure here does not stop startup.
        try {
            // log the version of JMX
            ObjectName mbsdON = new ObjectName(MBEAN_SRV_DELEGATE_ON);
            StringBuffer sb = new StringBuffer("JMX version ");
            sb.append( (String)mbs.getAttribute(mbsdON, "SpecificationVersion"));
            sb.append(" vendor ");
            sb.append((String)mbs.getAttribute(mbsdON, "SpecificationVendor"));
            logger.info(sb.toString());

        } catch (Exception e) {
            logger.info("ERROR while retrieving JMX versionning information " + e.toString());
        }
        // JDMK version
        try {
            logger.info("JDMK version 5.1-b34 vendor Sun Microsystems");
        }
        catch (Exception e) {
        }

        /*
         * Instantiate the cacao MBean.
         */
        cacaoMBean = new Cacao();

        /*
         * Register the container MBeans before the modules.
         */
        createContainerMBeans();

        /*
         * Deploy Adaptors and connectors making them wait to accept requests.
         */
        JmxAgent.registerAdaptorsAndConnectors();

        /*
         * Deploy the modules.
         */
        registerModules();

        /*
         * JMXMP connector must be started.
         */
        boolean allAdaptorsAndConnectorsStarted = JmxAgent.startAdaptorsAndConnectors();

        // By this point the adaptors and connectors were registered before the modules were
        // deployed and started only afterwards, so they accept requests only once the modules are
        // in place. If any of them fails to start, stop() tears down the modules and the MBeans.
        // An embedded instance then throws, and a standalone one prints status 1 and exits.
        if (!allAdaptorsAndConnectorsStarted) {
            String error = "Initialization failure : cannot start JMXMP";
            logger.severe(error);
            // stop is synchronized on the class like start, and this thread already holds that
            // monitor through start, internalStart and Subject.doAs, so the nested call goes
            // ahead. mbs is set at this point, so stop tears everything down and clears it.
            stop();
            if (isEmbeddedInstance) {
                // Because this runs inside Subject.doAs, the caller of start receives this
                // exception wrapped in PrivilegedActionException.
                throw new Exception("JMXMP connector activation failure");
            } else {
                System.err.println(error);
                ContainerUtils.printContainerStatus(1);
                System.exit(1);
            }
        }

        // The started notification goes out only after the connectors are running.
        cacaoMBean.sendLifecycleNotification("com.sun.cacao.lifecycle.started");
        logger.info("Cacao Initialization completed");
        // Set the duration time.
        startDurationTime = (InstrumTimes.getNsTime() - startDurationTime);
    }

    /**
     * Returns the live synchronized list, not a copy.
     */
    public static List getStarted() {
        // Code that iterates over it must hold the list's monitor, as with any
        // Collections.synchronizedList.
        return started;
    }

    public static void registerModules() {

        if (parser == null) {
            // There was an exception during Parser creation
            // abort registering modules
            return;
        }

        // A missing directory property only logs a warning, and scanning goes on with the other
        // directory.
        String rc_dirpath = getProperty(CACAO_MODULES_REGISTERED_DIR);
        if (rc_dirpath == null)
            logger.warning("Unable to find Cacao module directory path : " +
                           CACAO_MODULES_REGISTERED_DIR);
        if (logger.isLoggable(Level.FINE))
            logger.fine("rcdir: " + rc_dirpath);
        String wk_dirpath = getProperty(CACAO_MODULES_WELLKNOWN_DIR);
        if (wk_dirpath == null)
            logger.warning("Unable to find Cacao module directory path : " +
                           CACAO_MODULES_WELLKNOWN_DIR);

        // A missing path is listed as an empty directory.
        File rc_dir = new File(rc_dirpath == null ? "" : rc_dirpath);
        File wk_dir = new File(wk_dirpath == null ? "" : wk_dirpath);

        // list() returns null for a missing path or a non-directory, which is treated here as an
        // empty directory.
        String[] rc_list = rc_dir.list();
        if (rc_list == null)
            rc_list = new String[ 0 ];
        String[] wk_list = wk_dir.list();
        if (wk_list == null)
            wk_list = new String[ 0 ];

        // Entries from the registered directory come before those from the well-known directory.
        // Order within a directory follows File.list(), which guarantees none.
        ArrayList allPaths = new ArrayList();
        for (int i = 0; i < rc_list.length; i++) {
            // When a directory property is null its list is empty, so no path is ever built from
            // the null value.
            allPaths.add( rc_dirpath + File.separator + rc_list[ i ]);
        }
        for (int j = 0; j < wk_list.length; j++) {
            allPaths.add( wk_dirpath + File.separator + wk_list[ j ]);
        }

        String[] list = (String[]) allPaths.toArray( new String[ allPaths.size() ]);
        if (list == null)
            list = new String[ 0 ];

        // Reused across iterations; each .xml file reassigns it before it is used.
        DeploymentDescriptor descriptor = null;

        // Container and user modules are collected separately so that startup can order the two
        // groups.
        List notStartedCacaoModules = new ArrayList();
        List notStartedUserModules = new ArrayList();

        // Each file is handled in its own try, so a bad descriptor or companion file skips only
        // that module.
        for (int i = 0; i < list.length; i ++) {
            try {
                String curFilePath = list[ i ];
                // Only .xml files are descriptors. Everything else, including the companion
                // .properties files, is skipped.
                if (curFilePath.endsWith(".xml")) {
                    if (logger.isLoggable(Level.FINEST))
                        logger.finest("Deployment descriptor file name: " + curFilePath);
                    /*
                     * The descriptor is an XML file.
                     */
                    descriptor = parser.getDeploymentDescriptor(curFilePath);

                    /*
                     * Create the absolute URL of the deployment descriptor.
                     */
                    File fileBuf = new File(curFilePath);
                    /*
                     * Test if there is a property file associated to this xml file.
                     * If there is, then get the value of the path in the property
                     * file. So we need to get the value and add the name of the
                     * xml descriptor to create the absolute URL pathname.
                     * The property file has the same pathname as the xml one but
                     * with the extension .properties.
                     * E.g.: 	/usr/sbin/cacao/rc.d/names.xml --> xml file
                     * 			/usr/sbin/cacao/rc.d/names.properties --> associated prop file
                     */
                    String filename = fileBuf.getName();
                    // For example, "names.xml" becomes "names". endsWith(".xml") guarantees the
                    // index is non-negative.
                    filename = filename.substring(0, filename.lastIndexOf(".xml"));
                    File propertyFile = new File(
                            fileBuf.getParent() +
                            System.getProperty("file.separator") +
                            filename + ".properties");
                    logger.fine("Value of the property file" + propertyFile);
                    if (propertyFile.exists()) {
                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("Read property file" + propertyFile);
                        // The companion file supplies the directory part, and the descriptor's own
                        // file name is appended to it.
                        setDeploymentDescriptorCanonicalPath(propertyFile, fileBuf, descriptor);
                    } else {
                        // Without a companion file, the descriptor's own path is resolved.
                        // getCanonicalPath can throw IOException, which the catch below logs.
                        descriptor.setCanonicalPath(fileBuf.getCanonicalPath());
                    }
                    logger.fine("Get the descriptor " + descriptor);
                    logger.fine("\t Full resolved path " + descriptor.getCanonicalPath());
                    /*
                     * Modules whose name starts with the "com.sun.cacao." prefix
                     * (except the examples) are started before the user modules.
                     */
                    if (descriptor.getIgnoredAtStartup() == false) {
                        // Names starting with "com.sun.cacao." are container modules, except names
                        // starting with "com.sun.cacao.examples.", which are treated as user
                        // modules. So "com.sun.cacao.foo" is a container module, while
                        // "com.sun.cacao.examples.foo" and "org.foo" are user modules.
                        if ((descriptor.getName().startsWith("com.sun.cacao.") == false)
                            || (descriptor.getName().startsWith("com.sun.cacao.examples.")))  {
                            /**
                             * The name of the module does not starts with the
                             * "com.sun.cacao." prefix. So it is a user module.
                             */
                            notStartedUserModules.add(descriptor);
                        } else {
                            notStartedCacaoModules.add(descriptor);
                        }
                    } else {
                        // Descriptors ignored at startup are parsed but never deployed.
                        logger.fine("Ignore at startup descriptor " + descriptor.getName());
                    }
                } else {
                    if (logger.isLoggable(Level.FINEST))
                        logger.finest("Not a deployment descriptor file name: " + list[ i ]);
                }
            } catch ( IllegalArgumentException iae ) {
                // An IllegalArgumentException gives a one-line warning without a stack trace,
                // while any other exception is logged with one.
                logger.warning("Cannot create deployment descriptor " + list[ i ] +
                    " because " + iae.getMessage());
            }
            catch ( Exception e ) {
                logger.log(Level.WARNING, "Cannot create module " + list[ i ] + " caught exception : " + e.getMessage(), e);
            }
        }

        // All container modules are deployed or attempted before any user module, so a user
        // module's dependency on a container module is already in started. A container module that
        // depends on a user module cannot be satisfied in its own list and ends up forced.
        startModulesInOrder(notStartedCacaoModules);
        startModulesInOrder(notStartedUserModules);
    }

    /**
     * Deploys modules in dependency order using repeated passes. Each pass deploys every
     * descriptor whose dependencies are all named in started, and the loop stops after a pass that
     * deploys nothing. For example, with [A, B] where A depends on B, pass 1 skips A and deploys
     * B, pass 2 deploys A, and pass 3 finds nothing to do.
     */
    private static void startModulesInOrder(List moduleList) {
        // Starts true so that at least one pass runs, even over an empty list.
        boolean doneSomething = true;
        while(doneSomething) {
            doneSomething = false;
            // Each pass starts a fresh iterator over the shrinking list.
            Iterator i = moduleList.iterator();
            while (i.hasNext()) {
                DeploymentDescriptor descriptor = (DeploymentDescriptor) i.next();
                // A startable descriptor is removed from the list before it is deployed, so it is
                // attempted only once, whether it succeeds or not.
                if (isStartable(descriptor)) {
                    // No more dependencies. XXX We assume that dependencies are resolvable.
                    i.remove();
                    try {
                        // Set before the deploy, so a failed attempt still counts as progress. If
                        // the failure took its entry out of started, modules that depend on it
                        // fall through to the forced phase.
                        doneSomething = true;
                        // Deploying adds the name to started, so later descriptors in the same
                        // pass may already find it; for [B, A] with A depending on B, both are
                        // deployed in pass 1.
                        unsynchronizedDeployModule(descriptor);
                    } catch (Exception e) {
                        // The failed module is not retried, since it has already left the list.
                        logger.log(Level.WARNING, "Unable to load module " +
                            descriptor.getModuleClass()+":" + e.getMessage(), e);
                    }
                }
            }
        }

        // No more dependency to resolve
        if (!moduleList.isEmpty()) {
            // Means we know something is wrong about the dependencies.
            // Something is wrong so let's start the remaining modules.
            Iterator iter = moduleList.iterator();
            // The leftovers are descriptors whose dependencies never appeared in started: cycles,
            // names that were never deployed, or dependents of failed modules. They are deployed
            // anyway in list order. Names are prepended, so the warning lists them in reverse
            // order.
            String names = "";
            while (iter.hasNext()) {
                DeploymentDescriptor descriptor = null;
                try {
                    descriptor = (DeploymentDescriptor)iter.next();
                    names = (descriptor.getName() + " " + names);
                    // A failure here is logged, and the remaining leftovers are still attempted.
                    unsynchronizedDeployModule(descriptor);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Cannot start module manager for " + descriptor.getName(), e);
                }
            }
            // One warning lists every leftover, whether its forced deploy succeeded or not.
            logger.warning("Dependencies problem for modules: " + names);
        }
    }

    public static boolean isShuttingDown() {
        return isShuttingDown;
    }

    /**
     * Exits with status 0 even when the container was not running.
     */
    public static synchronized void shutDown() {
        // stop is synchronized on the same class monitor this method already holds, so the nested
        // call is reentrant.
        stop();

        System.exit(0);
    }

    private static void stopModulesAndConnectors() {

        // The shutdown notification is sent while every module is still registered.
        cacaoMBean.sendLifecycleNotification("com.sun.cacao.lifecycle.shutdown");

        // Modules undeployed in either phase; after each pass they are taken out of notStopped.
        List stopped = new ArrayList();
        // A copy is needed because each undeploy removes the descriptor from started while this
        // loop is iterating.
        List notStopped = new ArrayList(started);
        // Modules whose undeploy threw during the pass phase.
        List error = new ArrayList();
        // Set before any module is undeployed, so modules can check it while they stop.
        isShuttingDown = true;

        boolean doneSomething = true;
        // Shutdown runs in passes. Each pass undeploys every module that no other module relies
        // on, and undeploying removes its name from the relying sets of the others, so the modules
        // it depended on can become leaves in the next pass. For example, if B depends on A, A's
        // relying set is {B}: pass 1 stops B and empties that set, and pass 2 stops A. The loop
        // ends after a pass that stops nothing.
        while (doneSomething) {
            doneSomething = false;
            // Each pass walks whatever is still pending; the list shrinks only after the pass
            // ends.
            Iterator iter = notStopped.iterator();
            while (iter.hasNext()) {
                DeploymentDescriptor descriptor = (DeploymentDescriptor)iter.next();
                String instanceName = descriptor.getName();
                // hasDependency looks the name up in name2ModuleInformation, and the undeploy
                // removes it from there, so every handled descriptor must leave notStopped before
                // the next pass; the removeAll calls below do that.
                if (hasDependency(instanceName) == false) {
                    try {
                        doneSomething = true;
                        // Dependency checking is off here: this loop has already checked
                        // hasDependency, and the forced phase below must stop modules that still
                        // have relying modules.
                        unsynchronizedUndeployModule(instanceName, false);
                        started.remove(descriptor);
                        stopped.add(descriptor);
                        logger.info("Shutdown " + instanceName);
                    } catch (Throwable t) {
                        logger.log(Level.WARNING, "Cannot shutdown module " + instanceName + " properly.", t);
                        // A module that fails to stop is left out of later passes and out of the
                        // forced phase below, so it is attempted only once.
                        error.add(descriptor);
                    }
                }
            }
            // Stopped and failed modules are taken out only after the pass ends, because removing
            // them from notStopped while iterating over it would break the iterator.
            notStopped.removeAll(stopped);// Exclude stopped modules
            notStopped.removeAll(error);// Exclude in error modules
        }
        /* The remaining modules depend on each other: stop them anyway */
        if (notStopped.isEmpty() == false) {
            // Everything left here still has relying modules, for example A and B relying on each
            // other. These modules are undeployed in list order, and a failure is only logged.
            logger.fine("Shutdown module with cycle");
            Iterator iter = notStopped.iterator();
            while (iter.hasNext()) {
                DeploymentDescriptor descriptor = (DeploymentDescriptor)iter.next();
                String instanceName = descriptor.getName();
                try {
                    // With dependency checking off, these undeploys go ahead even though other
                    // modules still rely on them.
                    unsynchronizedUndeployModule(instanceName, false);
                    started.remove(descriptor);
                    stopped.add(descriptor);
                    logger.info("Shutdown " + instanceName);
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "Cannot shutdown module " + instanceName + " properly.", t);
                    // Do not add it to the error list
                }
            }
        }

        // Connectors stop only after all modules are down.
        JmxAgent.stopAdaptorsAndConnectors();

        /*
         * Remove the monitored resources.
         */
        InstrumConfiguration.removeStatReference("deploys_stats");
        InstrumConfiguration.removeStatReference("undeploys_stats");
    }


    /**
     * Return <code>true</code> if the module identified by moduleName
     * has a cycle.
     **/
    private static boolean hasCycle(String moduleName) {
        // Follows the relying-module links transitively and returns true if they lead back to
        // moduleName. For example, if A is relied on by B and B is relied on by A, then
        // hasCycle("A") is true. moduleName must be present in name2ModuleInformation.
        ModuleInformation info = (ModuleInformation)name2ModuleInformation.get(moduleName);
        // getRelyingModule may return null, which counts as having no relying modules.
        Set modules = info.getRelyingModule();
        if ((modules == null) || (modules.size() == 0))
            // leaf
            return false;
        else
            return usesModule(modules, moduleName, new HashSet());
    }

    /**
     * Utility function called by {@link #hasCycle(String)}.
     **/
    private static boolean usesModule(Set users, String moduleName, Set visited) {
        // Depth-first search over relying modules, each visited once. Each name it reaches must be
        // present in name2ModuleInformation.
        if ((moduleName == null) || (users == null) || users.isEmpty())
            return false;

        // Relying sets are walked depth first, and a direct match with moduleName ends the search
        // at once.
        Iterator iter = users.iterator();
        while (iter.hasNext()) {
            String name = (String)iter.next();
            if (moduleName.equals(name))
               return true; // The current module is in a cycle
            else if (visited.add(name)) {
                ModuleInformation info = (ModuleInformation)name2ModuleInformation.get(name);
                Set modules = info.getRelyingModule();
                if (usesModule(modules, moduleName, visited))
                    return true; // The current module is in a cycle
            }
        }
        return false;
    }

    /**
     * True when at least one deployed module relies on instanceName. instanceName must be present
     * in name2ModuleInformation.
     */
    private static boolean hasDependency(String instanceName) {
        ModuleInformation info = (ModuleInformation)name2ModuleInformation.get(instanceName);
        Set modules = info.getRelyingModule();
        // A null relying set and an empty one both mean that no module depends on instanceName.
        if ((modules == null) || (modules.size() == 0))
            return false;
        else
            return true;
    }

    /**
     * Exits with status 0 without calling stop().
     */
    public static void abort() {
        logger.info("Abort execution of Cacao container");
        System.exit(0);
    }

    public static ObjectName deployModule(URL url)
        throws SAXException, IOException, InstanceAlreadyExistsException, RuntimeException {

        // The canonical path comes from the URL's path, not from a companion properties file.
        DeploymentDescriptor descriptor = parser.getDeploymentDescriptor(url.openStream());
        // For a URL such as file:/opt/m/x.xml, getPath gives "/opt/m/x.xml".
        descriptor.setCanonicalPath(url.getPath());

        // This goes through the synchronized overload, so the deploy runs as the container
        // Subject.
        return deployModule(descriptor);
    }

    public synchronized static ObjectName deployModule(final DeploymentDescriptor descriptor)
        throws RuntimeException, InstanceAlreadyExistsException {
        // Runs as the container Subject, so the MBean registration happens under the container's
        // identity.
        PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                unsynchronizedDeployModule(descriptor);
                return null;
            }
        };
        try {
            Subject.doAs(containerSubject, action);
        } catch (PrivilegedActionException e) {
        }

        // The name is built from the descriptor the same way unsynchronizedDeployModule builds it.
        return getCacaoObjectNameFactory().getObjectName(ModuleManagerMBean.class,
                                                            descriptor.getName());
    }

    private static ObjectName unsynchronizedDeployModule(DeploymentDescriptor descriptor)
        throws RuntimeException, InstanceAlreadyExistsException {

        // Taken before any work, so the recorded time covers the whole deployment.
        long start = InstrumTimes.getNsTime();

        logger.fine("Add the descriptor " + descriptor);
        ModuleManager moduleMgr = null;
        // Holds any ModuleInformation that the put below replaces, so that a refused duplicate can
        // restore it.
        ModuleInformation previous = null;

        try {
            // The MBean name is derived only from the module name, so two descriptors with the
            // same name collide when the second one is registered.
            ObjectName objName =  getCacaoObjectNameFactory().getObjectName(ModuleManagerMBean.class,
                                                                            descriptor.getName());

            // The ModuleInformation entry and the started entry are added before registration, so
            // addModuleDependencies below can find both. The loop over started therefore also sees
            // this descriptor itself.
            previous = (ModuleInformation) name2ModuleInformation.put(descriptor.getName(), new ModuleInformation(descriptor));

            // If the ModuleManager constructor throws, moduleMgr stays null and the generic catch
            // removes the entries just added.
            moduleMgr = new ModuleManager(descriptor, objName);
            started.add(descriptor);
            // The module is published as a notification-emitting MBean that exposes only the
            // ModuleManagerMBean interface; a name already registered throws
            // InstanceAlreadyExistsException here.
            mbs.registerMBean(new StandardNotificationEmitterMBean(moduleMgr, ModuleManagerMBean.class) {}, objName);
            addModuleDependencies(descriptor);
            // Unlocked only after the MBean is registered and dependency references are recorded.
            moduleMgr.unlock();

            // Only a completed deploy counts as an operation and adds its duration.
            deploys.incrNumberOfOperations();
            deploys.updateTimes(InstrumTimes.getNsTime() - start);

            return objName;
        } catch (InstanceAlreadyExistsException e) {
            deploys.incrNumberOfAbortedOperations();
            logger.log(Level.FINE, "Error in deployModule ", e);
            // The refused descriptor is taken out again; a module already deployed under that
            // name keeps its own ModuleInformation.
            started.remove(descriptor);
            if (previous == null) {
                name2ModuleInformation.remove(descriptor.getName());
            } else {
                name2ModuleInformation.put(descriptor.getName(), previous);
            }
            // An existing MBean with the same ObjectName counts as an aborted deploy, and every
            // other failure counts as a failed one. Only the message reaches the caller; the
            // original exception is logged at FINE.
            throw new RuntimeException("Instance already exists.");
        } catch (Exception e) {
            // Cleanup depends on how far deployment got: only a failure before the ModuleManager
            // exists removes the two entries added above.
            deploys.incrNumberOfFailedOperations();
            logger.log(Level.FINE, "Error in deployModule ", e);
            if (moduleMgr == null) {
                name2ModuleInformation.remove(descriptor.getName());
                started.remove(descriptor);
            }

            throw new RuntimeException( descriptor.getName() + " cannot be deployed. " + e.getMessage() );
        }
    }

    public static synchronized void undeployModule(final String instanceName) throws RuntimeException {
        PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    // The public path always checks dependencies, while shutdown passes false.
                    unsynchronizedUndeployModule(instanceName, true);
                    return null;
                }
            };
        try {
            Subject.doAs(containerSubject, action);
        } catch (PrivilegedActionException e) {
        }

    }

    /**
     * @throws RuntimeException with information about the error.
     */
    private static void unsynchronizedUndeployModule(String instanceName, boolean checkDependencies)
        throws RuntimeException {

        // Read first, so only a successful undeploy adds time measured from this point.
        long start = InstrumTimes.getNsTime();

        // An unknown name counts as an aborted undeploy.
        ModuleInformation info = (ModuleInformation) name2ModuleInformation.get(instanceName);
        if (info == null) {
            undeploys.incrNumberOfAbortedOperations();
            logger.info( "Module instance " + instanceName + " not found." );
            throw new RuntimeException("Module instance " + instanceName + " not found.");
        }
        // With checkDependencies set, the undeploy is refused while other modules rely on this
        // one, unless the module is in a cycle. For example, if A and B rely on each other,
        // hasCycle(A) is true and A may be undeployed.
        if (checkDependencies && (hasCycle(instanceName) == false) && (hasDependency(instanceName) == true)) {
            undeploys.incrNumberOfAbortedOperations();
            logger.info( "Cannot undeploy module some modules relies on it." );
            throw new RuntimeException( instanceName + " cannot be undeployed. ");
        }
        try {
            ObjectName objName = getCacaoObjectNameFactory().getObjectName(ModuleManagerMBean.class,
                                                                           instanceName);

            // The ModuleManager is locked before its MBean is unregistered, which is the reverse
            // of the unlock done at the end of deployment.
            mbs.invoke(objName,"lock", null, null);
            mbs.unregisterMBean( objName );
            // Removed before cleanModuleDependencies runs, so that loop touches only the remaining
            // modules' sets.
            name2ModuleInformation.remove( instanceName );
            // The module's name is removed from every relying set, so the modules it depended on
            // may become leaves for the shutdown passes.
            cleanModuleDependencies( instanceName );
            // The descriptor stored in the ModuleInformation is the one removed, not one looked up
            // by name.
            started.remove(info.getDeploymentDescriptor());

            undeploys.incrNumberOfOperations();
            undeploys.updateTimes(InstrumTimes.getNsTime() - start);

        } catch ( Exception e ) {
            // A failure in lock, unregister or cleanup counts as failed, and the caller gets only
            // the cause's message.
            undeploys.incrNumberOfFailedOperations();
            logger.info( "Cannot undeploy module " + instanceName + ": " + e.getMessage());
            throw new RuntimeException( instanceName + " cannot be undeployed. " + e.getMessage() );
        }
    }

    /**
     * Returns the live synchronized map.
     */
    public static Map getModuleInformation() {
        return name2ModuleInformation;
    }

    public static ModuleInformation getModuleInformation( String instanceName ) {
        // Null for a name that was never deployed or has since been undeployed.
        return (ModuleInformation) name2ModuleInformation.get( instanceName );
    }

    /**
     * Records dependency references in both directions. First, every started module that lists
     * this module as a dependency is added to this module's relying set, which covers modules that
     * were forced to deploy before it. Then this module is added to the relying set of each
     * dependency that is already known.
     */
    private static void addModuleDependencies( DeploymentDescriptor descriptor ) {
        String moduleName = descriptor.getName();

        // Scans every started descriptor, which includes the one being deployed, because
        // unsynchronizedDeployModule added it first.
        Iterator iter = started.iterator(); // Get started module
        // Take all descriptors and check their dependencies.
        while (iter.hasNext()) {
            // For each descriptor check it as a dependency one.
            DeploymentDescriptor currDescriptor = (DeploymentDescriptor)iter.next();
            // Descriptors whose dependency list is null are passed over.
            List dependencies = currDescriptor.getDependencies();
            // If a dependency is equal to moduleName them add a reference
            if (dependencies != null) {
                Iterator depIter = currDescriptor.getDependencies().iterator();
                while (depIter.hasNext()) {
                    Dependency dependency = (Dependency)depIter.next();
                    String currentModule = dependency.getModuleName();
                    // Matching is by module name only, so getModuleName() must not return null.
                    if (currentModule.equals(moduleName)) {
                        ModuleInformation info = (ModuleInformation)name2ModuleInformation.get(moduleName);
                        if (info != null) {
                            // For example, if B was forced in earlier while depending on A,
                            // deploying A finds B here and records B as relying on A.
                            info.addReference(currDescriptor.getName());
                            logger.finer("Add reference on " + moduleName + " for " + currDescriptor.getName());
                        } else {
                            logger.warning("Cannot add a dependency on " + currDescriptor.getName()  + " for " + moduleName);
                        }
                    }
                }
            }
        }

        // If descriptor has a dependency add its reference to the
        // appropriate ModuleInformation
        List dependencies = descriptor.getDependencies();
        // A descriptor without dependencies has nothing more to record.
        if (dependencies == null)
            return;
        iter = dependencies.iterator();
        while (iter.hasNext()) {
            Dependency dependency = (Dependency)iter.next();
            String currentModule = dependency.getModuleName();
            // A dependency that is not yet deployed has no entry, so nothing is recorded now; the
            // first loop records the link when that module is deployed later.
            ModuleInformation info = (ModuleInformation)name2ModuleInformation.get(currentModule);
            if (info != null) {
                // Each dependency that is already deployed gains this module as a relying module;
                // if A depends on B, B's set now includes A.
                info.addReference(descriptor.getName());
            }
        }
    }

    private static void cleanModuleDependencies( String moduleName ) {
        Collection moduleInfo = name2ModuleInformation.values();// Get all info
        if (moduleInfo == null) return;

        // The name is removed from every relying set. For example, undeploying B turns A's set {B}
        // into {}, so A has no dependents left.
        Iterator iter = moduleInfo.iterator();
        while (iter.hasNext()) { // For each reference remove it
            ModuleInformation info = (ModuleInformation) iter.next();
            info.removeReference(moduleName);
        }
    }

    /**
     * A null dependency list means the module is startable. Otherwise every dependency must match,
     * by name only, a descriptor in started.
     */
    private static boolean isStartable( DeploymentDescriptor descriptor ) {
        // Take all dependencies
        List dependencies = descriptor.getDependencies();
        if (dependencies == null) return true;

        // For each check if it is started.
        Iterator iter = dependencies.iterator();
        while (iter.hasNext()) {
            Dependency dependency = (Dependency)iter.next();
            // For example, dependencies [A, C] with only A in started return false at C.
            boolean isStarted = checkDependency( dependency );
            if (!isStarted) return false;
        }
        return true;
    }

    private static boolean checkDependency( Dependency dependency ) throws RuntimeException {
        // Get all started modules
        Iterator iter = started.iterator();
        // A linear scan of started, done once per dependency.
        while (iter.hasNext()) {
            // Check if each started module is the one required as
            // a dependency
            DeploymentDescriptor currDesc = (DeploymentDescriptor)iter.next();
            // Only getModuleName() is compared.
            String moduleName = dependency.getModuleName();
            // If it is the dependency then it is started
            if (currDesc.getName().equals(moduleName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is 0 before start. During init it holds the start timestamp, and once init completes it
     * holds the elapsed nanoseconds.
     */
    public static long getStartDurationTime() {
        return startDurationTime;
    }

   /**
    * Return the MBeanServer associated with the server.
    * @return mbs, the MBeanServer associated with the server to connect to.
    */
    public static MBeanServer getMbs() {
	// Null before init and after stop.
	return mbs;
    }


    /**
     * Return the version of Cacao provided by the attribute cacao.version
     * of the property file.
     * If this property is not available then it return
     * DEFAULT_VERSION_MSG.
     */
    public static String getVersion() {
        // Whatever the first call finds is kept, including DEFAULT_VERSION_MSG.
        if ( version == null ) {
            version = getProperty( VERSION_KEY );
            if ( version == null ) {
                version = DEFAULT_VERSION_MSG;
            }
        }
        return version;
    }

    public static Set getSupportedVersions() {
        // Computed once, on first call.
        if ( supportedVersions == null ) {
            // A missing property gives null, which the overload turns into an empty set.
            String versionNames = getProperty(VERSION_SUPPORTED_KEY);
            supportedVersions = getSupportedVersions(versionNames);
            logger.fine("Cacao framework supports the following version of cacao " + supportedVersions );
        }

        return supportedVersions;
    }

    /**
     * Splits a comma-separated list. Tokens are not trimmed, empty tokens are dropped and
     * duplicates collapse. For example, "1.0,1.1, 2.0" gives {"1.0", "1.1", " 2.0"}. The result
     * cannot be modified.
     */
    protected static Set getSupportedVersions( String versionNames ) {
        Set sv = new HashSet();
        StringTokenizer strtk = new StringTokenizer( versionNames == null ? "" : versionNames, "," );
        while ( strtk.hasMoreTokens() ) {
            sv.add(strtk.nextToken());
        }
        return Collections.unmodifiableSet(sv);
    }

    /**
     * The four core MBeans are registered in a single try block, so the first failure skips the
     * rest. The stats are registered regardless. The ObjectNames built here, with a null instance
     * name, must match the ones stop() unregisters.
     */
    private static void createContainerMBeans() {

        try {
            ObjectNameFactoryInterface factory = getCacaoObjectNameFactory();
            mbs.registerMBean(new StandardNotificationEmitterMBean(cacaoMBean, CacaoMBean.class) {}, factory.getObjectName(CacaoMBean.class,null));
            mbs.registerMBean(new StandardMBean(new AccessControl(), AccessControlMBean.class) {}, factory.getObjectName(AccessControlMBean.class,null));
            mbs.registerMBean(new StandardMBean(new ModuleLifecycleManager(),
                                                ModuleLifecycleManagerMBean.class) {},
                              factory.getObjectName(ModuleLifecycleManagerMBean.class,null));
            mbs.registerMBean(new StandardMBean(new CacaoTrustStore(), CacaoTrustStoreMBean.class) {}, factory.getObjectName(CacaoTrustStoreMBean.class,null));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot register container mbean", e);
        }
        /*
         * Monitor stats
         */
        InstrumConfiguration.addStatReference("deploys_stats", deploys);
        InstrumConfiguration.addStatReference("undeploys_stats", undeploys);
    }

   /**
    * Sets the canonical path of the descriptor from the path stored in the
    * associated property file.
    * @param propertyFile
    * @param xml
    * @param desc
    */
   private static void setDeploymentDescriptorCanonicalPath(File propertyFile, File xml, DeploymentDescriptor desc)
       throws IOException, InvalidKeyException {

        // The stream is closed even if loading fails.
        Properties properties = new Properties();
        InputStream is = null;
        is = new FileInputStream(propertyFile);
        try {
            properties.load(is);
        } finally {
            is.close();
        }
        String canonicalPath = properties.getProperty(CANONICAL_PATH_KEY);
        // A companion file without canonicalPath makes registerModules skip this descriptor with a
        // warning.
        if (canonicalPath == null) {
            // InvalidKeyException is checked, so registerModules logs it, with its stack trace,
            // through its generic catch.
            throw new InvalidKeyException("Key " + CANONICAL_PATH_KEY +
                    " is missing in file " + propertyFile + ".");
        }
        // For example, canonicalPath=/opt/mods with names.xml gives "/opt/mods/names.xml".
        desc.setCanonicalPath(canonicalPath + "/" + xml.getName());
    }

    /**
     * The uid is cached after the first successful call. If UserPrincipal yields -1, an exception
     * is thrown and the next call tries again.
     */
    public static int getContainerProcessUid() {
        if (containerProcessUid == -1) {
            // first call, need to initialize
            /*
             * We use UserPrincipal "trick" to retrieve the effective user Id
             * of the caller.
             */
        containerProcessUid = new UserPrincipal(System.getProperty("user.name")).getUid();
            if (containerProcessUid == -1) {
        /*
         * Should not happen.
         */
                throw new RuntimeException("Invalid container process ID :"+
                    System.getProperty("user.name"));
            }
        }
        return containerProcessUid;
    }
}
