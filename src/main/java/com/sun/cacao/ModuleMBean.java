package com.sun.cacao;

import com.sun.cacao.element.ElementMBean;

/**
 * Management interface of a module.
 *
 * @see Module
 */
public interface ModuleMBean extends ElementMBean {
    /**
     * ObjectNameFactory reads this value reflectively as the "type" key. A
     * module class inherits it, so a module is named the same whether the
     * name is built from this interface or from the module class.
     */
    static final String TYPE = "Module";

    /**
     * Returns the module name, as given in its deployment descriptor.
     *
     * @return the module name
     */
    public String getName();

    /**
     * Tells whether the mandatory dependencies of the module are satisfied.
     *
     * @return true if all the strong dependencies are available
     */
    public boolean isHealthy();
}
