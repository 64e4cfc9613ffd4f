/*
 * Command-line administration tool that connects to an agent over JMX and runs one operation,
 * named by the second argument, against the agent's MBeans. main loads the message bundle and
 * reads optional connection properties from a file named by a system property. It then opens a
 * JMXConnector, either from a "service-url=" argument or through JmxClient's well-known
 * connection. The connector and its MBeanServerConnection go into an Administration instance,
 * whose private methods fetch MBean proxies through JmxClient and call them. showCertificateChain
 * runs before any connector is opened and makes its own connection. Exit codes are 0 on success, 1
 * on most failures, 2 on too few arguments and 3 when the connection fails.
 */
package com.sun.cacao.admin;

import com.sun.cacao.CacaoMBean;
import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.ModuleLifecycleManagerMBean;
import com.sun.cacao.ModuleMBean;
import com.sun.cacao.ModuleManagerMBean;
import com.sun.cacao.ObjectNameFactory;
import com.sun.cacao.ObjectNameFactoryInterface;
import com.sun.cacao.agent.JmxClient;
import com.sun.cacao.agent.trust.CacaoTrustStoreMBean;
import com.sun.cacao.container.Container;
import com.sun.cacao.element.ElementMBean;
import com.sun.cacao.logging.LoggingManagerMBean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.ConnectionClosedException;

import org.xml.sax.SAXException;

/**
 * Wraps one already-open agent connection; every instance operation reads mbsc, and main closes
 * connector before the process exits.
 */
public class Administration {

    /**
     * Used by every instance operation to look up MBean proxies; it comes from connector.
     */
    private MBeanServerConnection mbsc;
    /**
     * Kept so that error paths can close the connection, through getConnector, before exiting.
     */
    private JMXConnector connector;

    /**
     * Name of the i18n resource bundle.
     */
    private static final String resourceBundleName =
        "com.sun.cluster.spm.resources.Resources";

    /**
     * Resource bundle to be used to display the text messages on the
     * command line.
     */
    private static ResourceBundle bundle;

    /**
     * Durations in milliseconds, used only to split the uptime into days, hours and minutes;
     * seconds are dropped.
     */
    private static int MINUTE = 60 * 1000;
    private static int HOUR = 60 * MINUTE;
    private static int DAY = 24 * HOUR;
    /**
     * System property whose value is the path of a properties file; its entries become the
     * connection properties given to every connector.
     */
    private final static String CONNECTION_PROPERTY = "cacao.connection";
    /**
     * System property holding the caller's user name; it is read only for the certificate
     * retrieval check and may be absent.
     */
    private final static String USER_PROPERTY = "cacao.username";

    /**
     * Opens nothing itself; the caller passes in a connection that is already established together
     * with its connector.
     */
    public Administration(MBeanServerConnection mbsc, JMXConnector connector) {
        super();

        this.mbsc = mbsc;
        this.connector = connector;
    }

    /**
     * args[0] is the connection (either "service-url=<JMX service URL>" or a value handed to
     * JmxClient), args[1] is the operation and any further arguments are its operands.
     */
    public static void main(String[] args) {
        try {
            // Must run first, because every getMessage call reads bundle; without the bundle the
            // tool cannot print anything else and exits 1.
            bundle = ResourceBundle.getBundle("com.sun.cacao.admin.resources.Cacao");
        } catch (MissingResourceException ex) {
            System.out.println("I18N files are missing");
            System.exit(1);
        }
        // both the connection and the operation are required
        if (args.length < 2) {
            // The argument count is substituted into the message before exiting with code 2.
            System.out.println(getMessage("invalid.parameters", 
                    new String[] {Integer.toString(args.length)}));
            System.exit(2);
        }
        // Turning off the javax.management.remote logger keeps connection failures from producing
        // log output; they appear only as this tool's own messages.
        final Logger rmiLogger = Logger.getLogger("javax.management.remote");
        rmiLogger.setLevel(Level.OFF);
        String op = args[1];
        String connection = args[0];
        MBeanServerConnection mbsc = null;
        JMXConnector connector = null;
        Properties props = new Properties();
        String fpath = System.getProperty(CONNECTION_PROPERTY);

        // The properties file is optional; without it props stays empty.
        if (fpath != null) {
            try {
                // Validated before opening, so a missing, non-regular or unreadable file is
                // reported precisely and ends with exit 1.
                checkFile(fpath);
            } catch (IOException e) {
                System.err.println(e.getMessage());
                System.exit(1);
            }
            // try-with-resources closes the stream; any failure while loading ends the process
            // with exit 1.
            try (FileInputStream in = new FileInputStream(fpath)) {
                props.load(in);
            } catch (Exception e) {
                System.err.println(
                        getMessage("read.pb", new String[] {e.getMessage()}));
                System.exit(1);
            }
        }
        // May be null when the property is unset, and isValidKeyDistributionOperation then refuses
        // certificate retrieval.
        final String user = System.getProperty(USER_PROPERTY);
        // this is a special case, path (3rd arg) is optional
        try {
            // This operation opens no connector here and accepts exactly two or three arguments;
            // its return value becomes the exit code.
            if (op.equals("showCertificateChain")) {
                String path = null;
                if (args.length == 3) {
                    path = args[2];
                } else if (args.length != 2) {
                    System.err.println(getMessage("invalid.param"));
                    System.exit(1);
                }
                System.exit(showCertificateChain(connection, props, path));
            } else {
                // making sure that if a non-root user is trying to connect
                // to a well known agent, no security breach can result.
                if (isURL(connection) && (op.equals("getCertificate") || 
                            op.equals("getCertificates"))) {
                    // The check runs only for service URL connections combined with getCertificate
                    // or getCertificates; well-known connections skip it.
                    if (!isValidKeyDistributionOperation(user, 
                                connection, props)) {
                        System.err.println(getMessage(
                               "invalid.wellknown.attribute", 
                               new String[] {user}));
                        System.exit(1);
                    }
                }
                try {
                    // createConnector may throw, and so may getMBeanServerConnection; in either
                    // case the innermost cause's message is printed and the exit code is 3.
                    connector = createConnector(connection, props);
                    mbsc = connector.getMBeanServerConnection();
                } catch (Throwable ex) {
                    Throwable cause = ex;
                    // Walks to the root cause because the wrapping exceptions usually carry less
                    // specific messages.
                    while (cause.getCause() != null)
                        cause = cause.getCause();
                    System.err.println(getMessage("connection.problem", 
                             new String[] {cause.getMessage()}));
                    System.exit(3);
                }
                // From here on, failures inside the operations reach the outer catch blocks, which
                // close the connector.
                Administration admin = new Administration(mbsc, connector);
                if (op.equals("abort")) {
                    admin.abort();
                } else if (op.equals("stop")) {
                    admin.shutdown();
                } else if (op.equals("undeploy")) {
                    // error closes the connector and exits 1, so undeployModule never runs with a
                    // missing argument; the same pattern guards the other operations.
                    if (args.length != 3) {
                        error(getMessage("invalid.arguments",
                                new String[] {" undeploy"}),
                                admin.getConnector());
                    }
                    admin.undeployModule(args[2]);
                } else if (op.equals("deploy")) {
                    if (args.length != 3) {
                        error(getMessage("invalid.arguments", 
                                new String[] {" deploy"}), 
                                admin.getConnector());
                    }
                    admin.deployModule(args[2]);
                } else if (op.equals("list")) {
                    System.out.println(getMessage("module.list"));
                    // Reads the DeploymentDescriptor attribute of the ModuleManager MBeans. The
                    // result is used as a map from module name to descriptor, and each entry is
                    // printed as name and version.
                    Map values = JmxClient.getAttributeValues(mbsc, 
                        Container.getCacaoObjectNameFactory(), 
                        ModuleManagerMBean.class, null, "DeploymentDescriptor", null);
                    Set names = values.keySet();
                    for (Iterator i = names.iterator(); i.hasNext();) {
                        String module = (String) i.next();
                        DeploymentDescriptor dd = (DeploymentDescriptor) values.get(module);
                        System.out.println(module + " " + dd.getVersion());
                    }
               } else if (op.equals("logging")) {
                    // The argument count selects the logging action: two lists all loggers, three
                    // prints one logger's level, four sets a level.
                    switch (args.length) {
                        case 2:// no other argument :  get all loggers and their level
                            Map loggers = admin.logging();
                            System.out.println(getMessage("module.loggers"));
                            if (loggers != null) {
                                for (Iterator i = loggers.keySet().iterator() ; i.hasNext() ;) {
                                    		String name = (String) i.next();
                                		String n = name;
                                		// The root logger has an empty name, so it is printed as a
                                		// pair of double quotes to keep it visible.
                                		if (n.equals("")) n = "\"\"";
						System.out.println(n + "=" + loggers.get(name));
				}
                            }
                            break;
                        case 3: // logger name : get only a specific logger's level
                            Map lg = admin.logging();
                            if (lg != null) {
                                String logger = args[2];
                                // On the command line a pair of double quotes stands for the root
                                // logger, so it is mapped back to the empty name before the
                                // lookup.
                                if ((logger != null) && (logger.equals("\"\"")))
                                	logger = "";
				// An unknown logger name, like a null map, is reported as an invalid parameter and
				// exits 1.
				if ( lg.containsKey(logger)) {
					System.out.println(lg.get(logger));
				        break;
				}
				else
					error(getMessage("invalid.param"), admin.getConnector());
                            } else error(getMessage("invalid.param"), admin.getConnector());
                            break;
                        case 4: // logger name + level :  set this logger's level
                            String lgr = args[2];
                            if ((lgr != null) && (lgr.equals("\"\"")))
                            	lgr = "";
                            // The level is passed on as text; the logging MBean interprets it.
                            admin.setLoggerLevel(lgr, args[3]);
                            break;
			default:
                            error(getMessage("invalid.arguments",
                                            new String[] {" logging"}),
                                            admin.getConnector());
                    }

                } else if (op.equals("lock")) {
                    if (args.length != 3) {
                        error(getMessage("invalid.arguments",
                                new String[] {"lock"}),
                                admin.getConnector());
                    }
                    admin.lockModule(args[2]);
                } else if (op.equals("unlock")) {
                    if (args.length != 3) {
                        error(getMessage("invalid.arguments",
                                new String[] {" unlock"}),
                                admin.getConnector());
                    }
                    admin.unlockModule(args[2]);
                } else if (op.equals("status")) {
                    if (args.length != 3) {
                        error(getMessage("invalid.arguments",
                                new String[] {" status"}),
                                admin.getConnector());
                    }
                    admin.printModuleStatus(args[2]);
                } else if ( op.equals("uptime")) {
                    // The value is treated as milliseconds to match MINUTE, HOUR and DAY.
                    long uptime = admin.getUptime();

                    // Example: an uptime of 90061000 ms gives 1 day, then 3661000 ms left gives 1
                    // hour, then 61000 ms gives 1 minute; the remaining second is not shown.
                    long day = uptime / DAY;
                    long hour = (uptime % DAY) / HOUR;
                    long minute = ((uptime % DAY) % HOUR) / MINUTE;
                    String [] certArgs = new String[] {String.valueOf(day),
                        String.valueOf(hour), String.valueOf(minute)};
                    System.out.println(getMessage("uptime",
                                certArgs));
                } else if ( op.equals("addCertificate")) {
                    if (args.length != 4) {
                        error(getMessage("invalid.arguments", new String[] {" add Certificate "}), admin.getConnector());
                    }
                    try {
                        // args[2] is the alias and args[3] the file path. A CertificateException
                        // is reported as an invalid certificate; other failures go to the outer
                        // handler.
                        admin.addCertificate(args[2], args[3]);
                    } catch( CertificateException e) {
                        String[] certArgs = new String[] {e.getMessage()};
                        System.out.println(getMessage("invalid.cert",
                                    certArgs));
                        System.exit(1);
                    }
                 } else if ( op.equals("getCertificates")) {
                    // Verbose output is chosen only when the third argument is exactly "verbose";
                    // any other third argument is an error.
                    boolean verbose = false;
                    if (args.length == 2)
                       verbose = false; 
                    else if ((args.length == 3) && (args[2].equals("verbose"))) {
                       verbose = true;
                    } else {
                        error(getMessage("invalid.arguments", new String[] {"getCertificates"}),  admin.getConnector());
                    }
                    admin.dumpCertificates(verbose);
                } else if ( op.equals("getCertificate")) {
                    boolean verbose = false;
                    // Here the alias is args[2], so the optional "verbose" flag moves to args[3].
                    if (args.length == 3)
                       verbose = false; 
                    else if ((args.length == 4) && (args[3].equals("verbose")))
                       verbose = true;
                    else {
                        error(getMessage("invalid.arguments", new String[] {"getCertificate"}),
                                admin.getConnector());
                    }
                    admin.dumpCertificate(verbose, args[2]);
                } else {
                    error(getMessage("invalid.command"), admin.getConnector());
                }
            }
        } catch (UndeclaredThrowableException ex) {
            // Proxy calls wrap checked exceptions in UndeclaredThrowableException. A
            // ConnectionClosedException cause is the expected result when the agent ends the
            // connection, for example after stop, and counts as success.
            Throwable cause = ex.getCause();
            if (cause != null && (cause instanceof ConnectionClosedException)) {
                // normal shutdown case
                System.exit(0);
            }
            System.err.println(getMessage("execution.failed", 
                    new String[] {ex.getMessage(), op}));
            try {
                // Close failures are ignored because the process is about to exit anyway.
                connector.close();
            } catch (IOException ex1) {
            }
            System.exit(1);
        } catch (Throwable ex) {
            // The cause's message is preferred when there is one, because it is usually more
            // specific than the wrapper's.
            String msg = ex.getMessage();
            Throwable cause = ex.getCause();
            if (cause != null) {
                msg = cause.getMessage();
            }
            System.err.println(getMessage("execution.failed", 
                    new String[] {msg, op}));
            try {
                connector.close();
            } catch (IOException ex1) {
            }
            System.exit(1);
        }
        try {
            // Normal completion: the connection is closed, any close failure is ignored, and the
            // exit code is 0.
            connector.close();
        } catch (Throwable e) {
        }
        System.exit(0);
    }

    public JMXConnector getConnector() {
        return connector;
    }

    /**
     * Falls back to placeholder text when the key is absent, so a missing translation never stops
     * the tool.
     */
    private static String getMessage(String key) {
        String msg;
        try {
            msg = bundle.getString(key);
        } catch (MissingResourceException ex) {
            msg = "Missing I18 N entry for " + key;
        }
        return msg;
    }

    private static String getMessage(String key, String[] args) {
        String msg;
        try {
            // MessageFormat replaces {0}, {1} and so on with args in order; a malformed pattern
            // yields a fallback text instead of an exception.
            msg = MessageFormat.format(getMessage(key), args);
        } catch (IllegalArgumentException e) {
            msg = "Do not follow resource properties rules for " + key;
        }
        return msg;
    }

    private static void error(String msg, JMXConnector c) {
        // Closes the connection if there is one, prints the message and exits 1; it never returns
        // to its caller.
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
        System.err.println(msg);
        System.exit(1);
    }

    /**
     * Returns true if the user may retrieve certificates from the agent.
     * An unknown user never may; root always may; any other user may
     * only if neither the service URL nor the connection properties
     * mark the agent as well known.
     */
    private static boolean isValidKeyDistributionOperation(String user, 
        String  url, Map props)  {
        // an unknown user is not allowed to perform this operation
        if (user == null)
            return false;

        // root passes without any further check; other users are refused as soon as either source
        // marks the agent as well known.
        if (!user.equals("root")) {
            // a well known agent given in the service URL is refused
            JMXServiceURL surl = null;
            try {
                // The URL part comes from after "service-url="; an unparsable URL refuses the
                // operation instead of throwing.
                surl = getServiceURL(url); 
            } catch (MalformedURLException e) {
                // we will not be able to do the operation
                return false;
            }
            String tmp = null;
            if (surl != null) {
                Map urlAttrs = getAttributes(surl.getURLPath());
                tmp = (String) urlAttrs.get("wellknown");
                if ((tmp != null) && tmp.equals("true"))
                    return false;
            }
            // the connection properties may also mark the agent as well known
            if (props != null) {
                // Only the exact value "true" counts, so any other value or a missing key lets the
                // operation proceed.
                String wellknown = (String) props.get("com.sun.cacao.wellknown");
                if ((wellknown != null) && wellknown.equals("true"))
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns a map of name value attributes given a String of name/value 
     * pairs seperated by the ";" character. 
     */
    private static Map getAttributes(String in) {
        // Everything before the first ';' is ignored, and each later segment runs to the next ';'
        // or the end. Example: ";a=1;b" gives {a=1, b=null}, while ";a=1;" gives {a=1, ""=null}.
        Map attrs = new HashMap();
        if (in == null)
            return attrs;

        // Input without any ';' yields an empty map.
        int i = in.indexOf(";");
        if (i != -1) {
            while (i != -1) {
                int next = in.indexOf(";", i + 1);
                if (next == -1)
                    next = in.length();
                String attr = in.substring(i + 1, next);
                int equalsIndex = attr.indexOf("=");
                // Name and value split at the first '='; both halves are URL-decoded, so a value
                // may itself contain '=' or encoded characters. A later duplicate name overwrites
                // an earlier one.
                if (equalsIndex != -1) {
                    attrs.put(URLDecoder.decode(
                                attr.substring(0, equalsIndex)), 
                            URLDecoder.decode(attr.substring(equalsIndex + 1)));
                } else { // this attribute doesn't have a value..
                    // A segment without '=' is stored undecoded with a null value, which the
                    // callers' "true" checks treat as absent.
                    attrs.put(attr, null);
                }
                // Reaching the end of the string stops the loop; otherwise the next segment starts
                // after the ';' just found.
                if (next == in.length())
                    i = -1;
                else {
                    i = next;
                }
            }
        }
        return attrs;
    }

    /**
     * Displays the certificate chain presented by the agent, or writes it
     * into the given directory.
     */
    private static int showCertificateChain(String connection, Map props,
            String dir) throws Exception {
        JMXServiceURL surl = null;
        String surls = null;
        // Three connection forms: an explicit service URL is used as given, an empty string means
        // localhost, and anything else is taken as the host part of a cacao-jmxmp URL that gets
        // fixed username and userpass attributes.
        if (connection.startsWith("service-url=")) {
            surls = connection.substring(connection.indexOf("=") + 1);
        } else if (connection.length() < 1) {
            surls = "service:jmx:cacao-jmxmp://localhost;" +
                    "username=foo;userpass=foopwd";
        } else {
            surls = "service:jmx:cacao-jmxmp://" + connection +
                    ";username=foo;userpass=foopwd";
        }
        String[] chain = null;
        try {
            surl = new JMXServiceURL(surls);
            Map urlAttrs = getAttributes(surl.getURLPath());
            // Showing the chain is refused when the server is marked as trusted, whether in the
            // URL attributes or in the connection properties.
            String tmp = (String) urlAttrs.get("trustserver");
            if ((tmp != null) && tmp.equals("true")) {
                System.err.println(getMessage("invalid.attribute.chain"));
                return 1;
            }
            // main always passes its Properties object, possibly empty, so props is not null on
            // this path.
            tmp = (String) props.get("com.sun.cacao.trustserver");
            if ((tmp != null) && tmp.equals("true")) {
                System.err.println(getMessage("invalid.attribute.chain"));
                return 1;
            }
            // Connects with the built URL and properties and returns the daemon's certificates as
            // strings, which dumpCertificateChain then prints or saves.
            chain = JmxClient.getDaemonCertificateChain(surls, props);
        } catch (MalformedURLException e) {
            String[] certArgs = new String[] {surls};
            System.err.println(getMessage("bad.service.url", certArgs));
            return 1;
        } catch (Throwable th) {
            Throwable cause = th;
            // Reports the innermost cause; an unknown host gets its own prefix so a mistyped host
            // name is easy to recognise.
            while (cause.getCause() != null)
                cause = cause.getCause();
            String s = cause.getMessage();
            if (UnknownHostException.class.equals(cause.getClass())) {
                String[] certArgs = new String[] {"Unknown host " + s};
                System.err.println(getMessage("connection.problem", certArgs));
            } else {
                String[] certArgs = new String[] {s};
                System.err.println(getMessage("connection.problem", certArgs));
            }
            return 1;
        }
        // 0 on success or 1 on failure; main uses this value as the exit code.
        return dumpCertificateChain(dir, chain);
    }

    private void abort() throws IOException {
        // abort and shutdown fetch the same CacaoMBean proxy and differ only in the operation
        // invoked. A connection that closes as a result reaches main as ConnectionClosedException
        // and counts as success.
        CacaoMBean cacao = (CacaoMBean) JmxClient.getMBeanProxy(mbsc, 
                Container.getCacaoObjectNameFactory(), CacaoMBean.class,
                null, false);
        cacao.abort();
    }

    private void shutdown() throws IOException {
        CacaoMBean cacao = (CacaoMBean) JmxClient.getMBeanProxy(mbsc, 
                Container.getCacaoObjectNameFactory(), CacaoMBean.class,
                null, false);
        cacao.shutDown();
    }

    private void undeployModule(String name) throws IOException {
        // The module is named as deployed; any failure reported by the lifecycle MBean reaches
        // main's handlers.
        ModuleLifecycleManagerMBean mlm = (ModuleLifecycleManagerMBean)
            JmxClient.getMBeanProxy(mbsc, 
                    Container.getCacaoObjectNameFactory(), 
                    ModuleLifecycleManagerMBean.class, null, 
                    false);
        mlm.undeployModule(name);
    }

    private void deployModule(String path)
            throws IOException, SAXException, InstanceAlreadyExistsException {

        ModuleLifecycleManagerMBean mlm = (ModuleLifecycleManagerMBean)
            JmxClient.getMBeanProxy(mbsc, 
                    Container.getCacaoObjectNameFactory(), 
                    ModuleLifecycleManagerMBean.class, null, false);
        // first do a local file validation/permission checking
        checkFile(path);
        File f = new File(path);
        if (!f.isAbsolute()) {
            path = f.getAbsolutePath();
        }
        mlm.deployModule(new URL("file://" + path));
    }

    private static void checkFile(String path) throws IOException {
        // Checks existence, then regular file, then readability, stopping at the first failure. A
        // SecurityException becomes an IOException, so callers handle a single exception type.
        File file = new File(path);
        try {
            if (!file.exists())
                throw new IOException("File " + path + " doesn't exist.");
            if (!file.isFile())
                throw new IOException("File " + path + " is not a normal file.");
            if (!file.canRead())
                throw new IOException("File " + path + " is not readable.");
        } catch (SecurityException e) {
            throw new IOException("Access denied to file " + path + ".");
        }
    }

    private Map logging() throws IOException {
	// The map goes from logger name to level; main prints it and looks up single names in it.
	LoggingManagerMBean log = getLoggingMBean();
	return log.getKnownLoggers();
    }
    private void setLoggerLevel(String logger, String level) throws IOException {
	LoggingManagerMBean log = getLoggingMBean();
	log.setLoggerLevel(logger, level);
    }

    private LoggingManagerMBean getLoggingMBean() throws IOException {
        ObjectNameFactory onf = null;
	// The domain is the package name of LoggingManagerMBean, not the one the Cacao object name
	// factory uses for the other MBeans.
	onf = new ObjectNameFactory(getDomainName(LoggingManagerMBean.class));
        LoggingManagerMBean log = (LoggingManagerMBean) JmxClient.getMBeanProxy(mbsc, 
		onf, LoggingManagerMBean.class, null, false);
        return log;
    }

    private void lockModule(String name) throws IOException, Exception {
        // This six-argument overload can return null, and a null result is turned into an
        // exception naming the module.
        ModuleMBean mbean = (ModuleMBean)
            JmxClient.getMBeanProxy(mbsc, 
                    Container.getCacaoObjectNameFactory(), 
                    ModuleMBean.class, name, false, false);
        if (mbean == null) {
            throw new Exception("Module " + name + " does not exist.");
        }
        mbean.lock();
    }

    private void unlockModule(String name) throws IOException, Exception {
        // The proxy is requested as ModuleMBean; only unlock is called on it, through the
        // ElementMBean reference.
        ElementMBean mbean = (ElementMBean)
            JmxClient.getMBeanProxy(mbsc, 
                    Container.getCacaoObjectNameFactory(), 
                    ModuleMBean.class, name, false, false);
        if (mbean == null) {
            throw new Exception("Module " + name + " does not exist.");
        }
        mbean.unlock();
    }

    private void printModuleStatus(String name)
            throws IOException, Exception {

        // Two lookups: the module manager MBean must exist, which means the module was deployed.
        // The module MBean itself may be missing, which means the module is not loaded.
        ModuleManagerMBean mm = (ModuleManagerMBean)
            JmxClient.getMBeanProxy(mbsc, 
                    Container.getCacaoObjectNameFactory(), 
                    ModuleManagerMBean.class, name, false, false);
        // let's check if the module was even ever deployed
        if (mm == null) {
            throw new Exception("Module " + name + 
                " has not been deployed." );
        }
        
        ModuleMBean mbean = (ModuleMBean)
            JmxClient.getMBeanProxy(mbsc, 
                    Container.getCacaoObjectNameFactory(), 
                    ModuleMBean.class, name, false, false);
        //status
        if (mbean == null) {
            String[] certArgs = new String[] {name};
            // When the module is not loaded, the manager's availability statuses are printed as
            // the cause.
            System.out.println(getMessage("notLoaded", certArgs));
            Set availabilities = mm.getAvailabilityStatusSet();
            System.out.println(getMessage("cause") + availabilities);
        } else {
            // When the module is loaded, its operational state, administrative state, availability
            // statuses and health are printed.
            System.out.println(getMessage("operationState") +
                mbean.getOperationalState());
            System.out.println(getMessage("administrativeState") +
                mbean.getAdministrativeState());
            System.out.println(getMessage("availabilityStatus") +
                mbean.getAvailabilityStatusSet());
            if (mbean.isHealthy()) {
                System.out.println(getMessage("module.health.ok"));
            } else {
                System.out.println(getMessage("module.health.error"));
            }
        }
    }

    private Set getMBeans(Class type, ObjectNameFactoryInterface onf, QueryExp query)
            throws IOException {
        // The pattern comes from the factory for this type; queryNames returns the ObjectNames
        // that match both the pattern and the query.
        ObjectName pattern = onf.getObjectNamePattern(type);
        return mbsc.queryNames(pattern, query);
    }

    private String getDomainName(Class c) {
        // For example, LoggingManagerMBean yields its package name, com.sun.cacao.logging, which
        // getLoggingMBean uses as the domain.
        return c.getPackage().getName();
    }

    private long getUptime() throws IOException {
        CacaoMBean cm = (CacaoMBean) JmxClient.getMBeanProxy(mbsc, 
                Container.getCacaoObjectNameFactory(), 
                CacaoMBean.class, null, false);
        // The value is divided into days, hours and minutes by main.
        return cm.getUptime();
    }

    private void addCertificate(String name, String filename) throws 
    Exception {
        FileInputStream stream = null;
        File f = new File(filename);

        // File.length is 0 for a missing file, so that case fails only when the stream is opened.
        // Sizes above Integer.MAX_VALUE are refused because the buffer is indexed by int.
        long size = f.length();
        if (size > Integer.MAX_VALUE)
            throw new IOException(filename + " is too big.");
        try {
            stream = new FileInputStream(f);
        } catch (FileNotFoundException x1) {
            throw new IOException("File " + filename + " is not accessible.");
        }
        byte[] buf = new byte[(int) size];
        int nread = 0;
        int nb = 0;
        // read returns -1 at end of stream, which ends the loop; otherwise nread grows by each
        // count until the buffer is full.
        for (; nread < buf.length &&
                (nb = stream.read(buf, nread, buf.length - nread)) >= 0;
                nread += nb) ;
        stream.close();
        // A file that shrinks while being read leaves the buffer partly empty and is rejected.
        if (nread < buf.length) {
            throw new IOException(
                    "Could not completely read file " + f.getName());
        }
        // The certificate is sent to the trust store MBean as UTF-8 text together with its alias;
        // the MBean validates it.
        String certificate = new String(buf, "UTF8");
        CacaoTrustStoreMBean mbean = (CacaoTrustStoreMBean) JmxClient.getMBeanProxy(mbsc,
                Container.getCacaoObjectNameFactory(),
                CacaoTrustStoreMBean.class, null, false);
        mbean.addCertificate(name, certificate);
    }

    private void dumpCertificates(boolean verbose) throws Exception {

        // A null map prints nothing, and an empty one prints the missing-certificates message;
        // otherwise every alias is printed.
        Map certs = getCertificates();
        if (certs == null)
            return;
        Set aliases = certs.keySet();
        if ((aliases == null) || aliases.isEmpty()) {
            System.err.println(getMessage("certificates.missing"));
            return;
        }

        Iterator it = aliases.iterator();
        // The factory is created once and reused; in verbose mode each encoded string is parsed as
        // X.509 and its text form is printed after the alias.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        while (it.hasNext()) {
            String alias = (String) it.next();
            System.out.println(alias);
            if (verbose) {
                String certStr = (String) certs.get(alias);
                ByteArrayInputStream bais = new ByteArrayInputStream(certStr.getBytes("UTF-8"));
                Certificate c = certificateFactory.generateCertificate(bais);
                bais.close();
                System.out.println(c);
            }
        }
    }

    private void dumpCertificate(boolean verbose, String alias) throws Exception {
        Map certs = getCertificates();
        if (certs == null) {
            throw new Exception(getMessage("certificate.missing"));
        }
        // Aliases match case-insensitively, and the first match in the map's iteration order wins;
        // name keeps that key for the lookup below.
        boolean match = false;
        Iterator it = certs.keySet().iterator();
        String name = null;
        while ((it.hasNext()) && (!match)) {
            name = it.next().toString();
            match = name.equalsIgnoreCase(alias);
        }
        if (!match) {
            throw new Exception(getMessage("certificate.missing"));
        }
        String cert = (String) certs.get(name);
        if (cert == null) throw new Exception(getMessage("certificate.missing"));
        // Verbose output prints the parsed certificate; otherwise the stored string is printed
        // exactly as is, without an added newline.
        if (verbose)
           System.out.println(getCertificate(cert));
        else 
           System.out.print(cert);
        return;
    }

    private Certificate getCertificate(String cert) throws Exception {
        // Parses the encoded string, as UTF-8 bytes, into an X.509 certificate; a malformed string
        // throws CertificateException.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        ByteArrayInputStream bais = new ByteArrayInputStream(cert.getBytes("UTF-8"));
        Certificate c = certificateFactory.generateCertificate(bais);
        bais.close();
        return c;
    }

    private Map getCertificates() throws Exception {
        CacaoTrustStoreMBean mbean = (CacaoTrustStoreMBean) 
           JmxClient.getMBeanProxy(mbsc,
                Container.getCacaoObjectNameFactory(),
                CacaoTrustStoreMBean.class, null, false);
        // The MBean returns the whole trust store as one map, which both dump methods search or
        // iterate locally.
        Map certs = mbean.getCertificates(); // alias to encoded certificate string
        return certs;
    }
    private static boolean isURL(String url) {
        // Only the exact prefix "service-url=" marks a service URL; every other string is a
        // well-known connection.
        if (url.startsWith("service-url="))
            return true;
        else
            return false;
    }
    private static JMXServiceURL getServiceURL(String url)
            throws MalformedURLException {

        if (!isURL(url))
            return null;

        String surls = url.substring(url.indexOf("=") + 1);
        JMXServiceURL surl = new JMXServiceURL(surls);
        return surl;
    }
    private static JMXConnector createConnector(String connection, Map props)
            throws IOException {
        JMXConnector connector = null;
        // if remote connection
        if (isURL(connection)) {
            JMXServiceURL surl = null;
            try {
                surl = getServiceURL(connection);
            } catch (MalformedURLException e) {
                // The message is printed before rethrowing; main then reports a connection problem
                // and exits 3.
                System.err.println(getMessage("bad.service.url"));
                throw e;
            }
            connector = JMXConnectorFactory.newJMXConnector(surl, props);
            connector.connect();
        } else {
            connector = JmxClient.getWellknownJmxClientConnection(
                    connection, props, null);
        }
        return connector;
    }

    private static int dumpCertificateChain(String path, String[] chain) {
        File f = null;
        // A null chain writes nothing and returns 0. Without a directory, each certificate is
        // printed to standard output one after another.
        if (chain != null) {
            for (int i = 0; i < chain.length; i++) {
                if (path != null) {
                    FileOutputStream fos = null;
                    File d = new File(path);
                    // The directory checks repeat for every element, and any failure returns 1 at
                    // once.
                    if (!d.isDirectory()) {
                        System.err.println(getMessage("invalid.dir",
                                new String[]{d.getAbsolutePath()}));
                        return 1;
                    }
                    if (!d.canWrite()) {
                        System.err.println(getMessage("missing.write.right",
                                new String[]{d.getAbsolutePath()}));
                        return 1;
                    }
                    try {
                        // Files are named certificate0, certificate1 and so on, one per chain
                        // element.
                        f = new File(path + File.separator + "certificate" + i);
                        // An existing file is never overwritten; stopping there leaves the files
                        // already written in place.
                        if (!f.exists()) {
                            f.createNewFile();
                            fos = new FileOutputStream(f);
                            // The certificate text is written with the platform's default charset.
                            fos.write(chain[i].getBytes());
                            fos.close();
                            System.out.println(getMessage(
                                    "certificate.available",
                                    new String[]{f.getAbsolutePath()}));
                        } else {
                            System.err.println(getMessage("file.exist",
                                    new String[]{f.getAbsolutePath()}));
                            return 1;
                        }
                    } catch (Exception e) {
                        try {
                            // The stream is closed on failure before the failing path and message
                            // are reported and 1 is returned.
                            if (fos != null)
                                fos.close();
                        } catch (IOException e1) {
                        }
                        System.err.println(getMessage("create.file.fail",
                                new String[]{f.getAbsolutePath(), e.getMessage()}));
                        return 1;
                    }
                } else {
                    System.out.print(chain[i]);
                }
            }
        }
        return 0;
    }

}
