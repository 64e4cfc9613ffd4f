package com.sun.cacao;

import com.sun.cacao.element.ElementMBean;

/**
 * This interface is management for handling Modules
 *
 * @see ElementMBean.
 */
public interface ModuleManagerMBean extends ElementMBean {
    /**
     * ObjectNameFactory reads this value reflectively as the "type" key.
     */
    static final String TYPE = "ModuleManager";	

    /**
     * Returns the deployment descriptor of the managed module.
     *
     * @return the deployment descriptor
     */
    public DeploymentDescriptor getDeploymentDescriptor();
}
