package com.sun.cacao;

import com.sun.cacao.container.Container;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import org.xml.sax.SAXException;

/**
 * This is a very simple implementation of the ModuleLifecycleManagerMBean
 * interface. It simply delegates all the methods of the MBean to the
 * Container instead.
 */
public class ModuleLifecycleManager implements ModuleLifecycleManagerMBean {



    /**
     * @throws RuntimeException
     */
    public ObjectName deployModule(URL deployXMLFileURL)
        throws SAXException, IOException, InstanceAlreadyExistsException,
               RuntimeException {

        // This MBean holds no state; every operation goes to the static Container methods.
        return Container.deployModule(deployXMLFileURL);
    }


    /**
     * @throws RuntimeException
     */

    public ObjectName deployModule(DeploymentDescriptor descr)
        throws RuntimeException, InstanceAlreadyExistsException {

        return Container.deployModule(descr);
    }


   /**
    * @throws RuntimeException
    */
    public void undeployModule(String moduleName)
        throws RuntimeException {
    // Exceptions from the Container reach the MBean caller unchanged.
    Container.undeployModule(moduleName);
    }

    /**
     *  Initialize this ModuleManager
     */

    public ModuleLifecycleManager() {
	// The logger is static but assigned by every constructor; Logger.getLogger returns the same
	// logger for a given name, so repeated construction has no further effect.
	logger = Logger.getLogger("com.sun.cacao");
    }

    private static Logger logger;

}
