package com.sun.cacao;

import java.io.IOException;
import java.net.URL;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import org.xml.sax.SAXException;

/**
 * Management interface to deploy and undeploy modules.
 *
 * @see ModuleLifecycleManager
 */
public interface ModuleLifecycleManagerMBean {

    /**
     * Deploys the module described by a deployment descriptor file.
     *
     * @param deployXMLFileURL the URL of the deployment descriptor
     * @return the object name of the module manager
     */
    public ObjectName deployModule(URL deployXMLFileURL)
        throws SAXException, IOException, InstanceAlreadyExistsException,
               RuntimeException;

    /**
     * Deploys the module described by a deployment descriptor.
     *
     * @param descr the deployment descriptor
     * @return the object name of the module manager
     */
    public ObjectName deployModule(DeploymentDescriptor descr)
        throws RuntimeException, InstanceAlreadyExistsException;

    /**
     * Undeploys a module.
     *
     * @param moduleName the name of the module
     */
    public void undeployModule(String moduleName)
        throws RuntimeException;
}
