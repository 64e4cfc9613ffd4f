package com.sun.cacao;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.ObjectName;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * <code>DataDrivenModule</code> is the <code>Module</code> class for pure
 * data-driven modules.
 * It is responsible for parsing the instances descriptor and instantiates / 
 * registers beans.
 * <br>
 * It is also responsible for unregistering those beans when the module
 * stops.
 **/
public abstract class DataDrivenModule extends Module {

    // constants
    private static final String MBEAN_STANDARD_TYPE = "standard";
    private static final String MBEAN_VIRTUAL_TYPE = "virtual";
    private static final String MBEAN_ITF_SUFFIX = "MBean";

    // logger
    private static Logger logger = Logger.getLogger("com.sun.cacao");

    // private fields
    private SAXParserFactory factory;
    /**
     * Stays null if start never parsed a file, which makes stop return without doing anything.
     */
    private List mbeans = null;

    /**
     * Constructs a module for the specified deployment descriptor.
     *
     * @param  deploymentDescriptor   the descriptor of this module
     */
    public DataDrivenModule(DeploymentDescriptor deploymentDescriptor) {
        super(deploymentDescriptor);

        factory = SAXParserFactory.newInstance();
        // Validation makes the parser report DTD violations to the handler's error callbacks,
        // which abort the parse.
        factory.setValidating(true);
        // The handler matches elements by qualified name, so namespace processing stays off.
        factory.setNamespaceAware(false);
        // external general entities are not expanded
        try {
            // Not every parser supports this feature. If setting it fails, the module logs at
            // FINER and keeps the parser default.
            factory.setFeature(
                "http://xml.org/sax/features/external-general-entities",
                false);
        } catch (Exception e) {
            logger.finer("Unable to disable external entities: " + e);
        }
    }

    /**
     * Starts the module.
     */
    protected void start(ObjectNameFactory cacaoOnameFactory,
        ClassLoader classLoader) {
        DeploymentDescriptor dd = getDeploymentDescriptor();

        // gets path to instances descriptor (file path)
        String instancesDescriptorPath =
            dd.getMbeanInstancesDescriptor();

        // looks in deployment descriptor file parameters for mbean
        // instances description file
        if (instancesDescriptorPath == null ||
                instancesDescriptorPath.equals("")) {
            // A missing or empty descriptor path is fatal: start throws RuntimeException.
            String exceptionMessage = "MBean instances descriptor file " +
                "name missing in the deployment descriptor of module " +
                dd.getName();
            logger.warning(exceptionMessage);
            throw new RuntimeException(exceptionMessage);
        }

        // opens xml file
        File instancesDescriptorFile = new File(instancesDescriptorPath);
        if (!instancesDescriptorFile.exists()) {
            // file does not exist --> fails
            String exceptionMessage = "MBean instances descriptor file " +
                "doesn't exist  for module " + dd.getName();
            logger.warning(exceptionMessage);
            throw new RuntimeException(exceptionMessage);
        } else {
            // parses file
            try {
                // A new parser and handler on each start, so no parse state carries over between
                // starts.
                SAXParser parser = factory.newSAXParser();
                DataDrivenHandler handler = new DataDrivenHandler();

                InputStream inputStream = new FileInputStream(
                    instancesDescriptorFile);
                InputSource input = new InputSource(inputStream);
                // uses an empty system id
                input.setSystemId("");
                try {
                    parser.parse(input, handler);
                } finally {
                    inputStream.close();
                }

                // Beans register in document order. The first failure stops the loop and leaves
                // those already registered in place.
                mbeans = handler.getMBeans();

                // instantiates and registers beans in the platform
                for (Iterator mit = mbeans.iterator(); mit.hasNext();) {
                    DataDrivenInfo bean = (DataDrivenInfo)mit.next();
                    registerMBean(bean, cacaoOnameFactory, classLoader);
                }
            } catch (Exception e) {
                // Unable to parse file
                logger.log(Level.WARNING, "Exception caught: " + e, e);
                // Every failure, parse errors included, resurfaces as a RuntimeException carrying
                // only the message. The full exception is logged just above.
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Stops the module.
     */
    protected void stop(ObjectNameFactory cacaoOnameFactory,
        ClassLoader classLoader) {
        if (mbeans == null) {
            logger.finer("No mbean instances to unregister");
            return;
        }

        try {
            // unregisters beans from the platform
            for (Iterator mit = mbeans.iterator(); mit.hasNext();) {
                DataDrivenInfo bean = (DataDrivenInfo)mit.next();
                unregisterMBean(bean, cacaoOnameFactory, classLoader);
            }
        } catch (Exception exc) {
            logger.warning("Exception caught : " + exc);
            throw new RuntimeException(exc.getMessage());
        }
    }

    /**
     * Instantiates, adds and registers a MBean in the platform MBean Server.
     *
     * @param mbeanInfo the <code>DataDrivenInfo</code> which contains
     * MBean data.
     * 
     * @exception RuntimeException on instantiation or JMX errors
     */
    private void registerMBean(DataDrivenInfo mbeanInfo,
        ObjectNameFactory cacaoOnameFactory, ClassLoader classLoader) {
        Properties parameters = mbeanInfo.getParameters();
        String mbeanType = mbeanInfo.getType();
        String mbeanClassName = mbeanInfo.getClassName();
        String mbeanName = mbeanInfo.getInstance();

        // Only the "standard" type is instantiated and registered. A null type and any other type,
        // "virtual" included, are skipped without error.
        if (mbeanType == null) {
            return;
        } else if (mbeanType.equals(MBEAN_STANDARD_TYPE)) {
            // The object name comes from the management interface, found by appending "MBean" to
            // the class name. ConfigImpl needs ConfigImplMBean to be loadable from the same class
            // loader.
            Object mbean;
            try {

                // loads mbean class
                Class mbeanClass = classLoader.loadClass(mbeanClassName);

                // With no parameters, the class needs a public no-argument constructor. Otherwise
                // it needs a public constructor taking a single Properties.
                if (parameters == null || parameters.size() == 0) {
                    logger.finest("Starting Mbean instance " + mbeanName +
                        " (" + mbeanClassName + ")" + " with no parameters");

                    // creates an instance of the bean
                    mbean = mbeanClass.newInstance();
                } else {
                    logger.finest("Starting Mbean instance " + mbeanName +
                        " (" + mbeanClassName + ")" +
                        " with Properties parameter");

                    // creates an instance of the mbean with one parameter : a
                    // Properties instance. e.g. : 
                    // new ConfigImpl(Properties paramProperties) 
                    Class[] paramTypes = {Properties.class};
                    Object[] paramValues = {parameters};

                    Constructor cst = mbeanClass.getConstructor(paramTypes);
                    mbean = cst.newInstance(paramValues);
                }

                // builds MBean object name 
                ObjectName oName =
                    cacaoOnameFactory.getObjectName(
                    classLoader.loadClass(mbeanClassName + MBEAN_ITF_SUFFIX),
                    mbeanName);

                // registers MBean in the platform MBeanServer
                getMbs().registerMBean(mbean, oName);
            } catch (Exception e) {

                // Unable to instantiate implementation class or registers MBean
                logger.warning("Exception caught while registering mbean " +
                    mbeanName + " : " + e);
                throw new RuntimeException(e.getMessage());
            }
        }
        // other types are not registered                
    }

    /**
     * Unregister a MBean from the platform MBean Server.
     *
     * @exception RuntimeException on class loading or JMX errors
     */
    private void unregisterMBean(DataDrivenInfo mbeanInfo,
        ObjectNameFactory cacaoOnameFactory, ClassLoader classLoader) {
        String mbeanType = mbeanInfo.getType();
        String mbeanClassName = mbeanInfo.getClassName();
        String mbeanName = mbeanInfo.getInstance();

        logger.finest("Stopping MBean instance : name = " + mbeanName +
            " class = " + mbeanClassName);

        // The name is rebuilt from the same class name plus "MBean" and the same instance, so it
        // matches the one used at registration. Types other than "standard" were never registered
        // and are skipped.
        if (mbeanType == null) {
            return;
        } else if (mbeanType.equals(MBEAN_STANDARD_TYPE)) {
            try {

                // builds MBean object name 
                ObjectName oName =
                    cacaoOnameFactory.getObjectName(
                    classLoader.loadClass(mbeanClassName + MBEAN_ITF_SUFFIX),
                    mbeanName);

                // unregisters beans in the platform MBeanServer
                getMbs().unregisterMBean(oName);
            } catch (Exception e) {
                logger.warning("Exception caught while unregistering " +
                    "MBean " + mbeanName + " : " + e);
                throw new RuntimeException(e.getMessage());
            }
        }
    }
}
