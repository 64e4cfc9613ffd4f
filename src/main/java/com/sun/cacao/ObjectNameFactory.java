package com.sun.cacao;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Creates JMX ObjectNames for elements.
 *
 * @see ObjectName.
 */
public class ObjectNameFactory implements com.sun.cacao.ObjectNameFactoryInterface {
    /**
     * Logging facility.
     */
    private static Logger logger = Logger.getLogger("com.sun.cacao");
    /**
     * Our domain.
     */
    private String domain = null;
    private static final String TYPE_KEY = "type";
    /**
    * TYPE_CONSTANT : Constant to use in order to create MBean
    *          with the right ObjectName
    */
    public static final String TYPE_CONSTANT = "TYPE"; 
    /**
    * DOMAIN_CONSTANT : Constant to use in order to create MBean
    *          with the right ObjectName
    */
    public static final String DOMAIN_CONSTANT = "DOMAIN";
    private static final String  INSTANCE_KEY = "instance";
      
    /**
     * Creates an ObjectNameFactory.
     */
    public ObjectNameFactory(Class moduleClass) {
       
        String moduleDomain = null;
        try {
            Field domainField = moduleClass.getField(DOMAIN_CONSTANT);
            moduleDomain = (String) domainField.get(null);
        } catch (Exception e) {
            moduleDomain = moduleClass.getPackage().getName();
        }

        domain = moduleDomain;
    }    

    /**
     * Creates an ObjectNameFactory.
     */
    public ObjectNameFactory(String domain) {
        this.domain = domain;
    }
    
    /**
     * Get an Element objectName.
     *
     * @param mbeanInterface the MBean interface
     * @param instanceName instance name, may be null
     */
    public ObjectName getObjectName(Class mbeanInterface, String instanceName)
        throws IllegalArgumentException {
                  
          String objectType = null;
        try {
            // If there is no readable TYPE field, the fully qualified interface name is used. For
            // example, ModuleManagerMBean in domain com.sun.cacao with instance foo gives
            // com.sun.cacao:type=ModuleManager,instance="foo".
            Field typeField = mbeanInterface.getField(com.sun.cacao.ObjectNameFactory.TYPE_CONSTANT);
            objectType = (String) typeField.get(null);
        } catch (Exception e) {
            objectType = mbeanInterface.getName();
        }

        // A null instance name produces a name with only the type key.
        if ( instanceName != null ) {
            return constructObjectName(
                          domain + ":" + TYPE_KEY + "=" + objectType + "," + INSTANCE_KEY + "="
                          + ObjectName.quote(instanceName) );
        } else {
                return constructObjectName(
                          domain + ":" + TYPE_KEY + "=" + objectType );
        }

    }

    /**
     * Get an Element ObjectName pattern.
     *
     * @param mbeanInterface the MBean interface
     */
    public ObjectName getObjectNamePattern(Class mbeanInterface)
        throws IllegalArgumentException {
              
        String objectType = null;
        try {
            Field typeField = mbeanInterface.getField(com.sun.cacao.ObjectNameFactory.TYPE_CONSTANT);
            objectType = (String) typeField.get(null);
        } catch (Exception e) {
            objectType = mbeanInterface.getName();
        }
                 
        // The trailing ",*" makes a pattern that also matches names carrying extra keys, such as
        // instance.
        return constructObjectName(domain + ":" + TYPE_KEY + "=" + objectType + ",*");
    }

    /**
     * Construct an ObjectName out of a String.
     *
     * @param objNameString object name string
     * @exception IllegalArgumentException If string value values are illegal.
     */
    private static ObjectName constructObjectName(String objNameString)
        throws IllegalArgumentException {
        // A malformed name is rethrown unchecked, with the original exception kept as its cause.
        try {
            ObjectName objName = new ObjectName(objNameString);
            return objName;
        } catch (MalformedObjectNameException e) {
            logger.log(Level.WARNING, "caught exception", e);
            IllegalArgumentException iae = new IllegalArgumentException(
                "illegal object name value attributes:" +
                 e.getMessage());
            iae.initCause(e);
            throw iae;
        }
    }


    /**
      * Returns the value of the instance key for an ObjectName, 
      * by looking up key=value in the name.
      *
      * @param name the name from which to get the value.
      *
      * @exception IllegalArgumentException If the name does not contain an instance key.
      */
    public String getInstanceName(ObjectName name) {
        
        String quotedName = name.getKeyProperty(INSTANCE_KEY);
        if (quotedName == null) {
            throw new IllegalArgumentException("Could not find instance key in "
                                               + name);
        }
        // try to handle it if the property is unquoted
        try {
            // Values that were never quoted make unquote fail. In that case the raw value is
            // returned instead of failing.
            return ObjectName.unquote(quotedName);
        } catch (IllegalArgumentException e) {
            logger.log(Level.WARNING, "caught exception, instance name " +
                "should be quoted", e);
            return quotedName;
        }
    }    

    /**
     * Returns the value of the type key of an ObjectName.
     *
     * @param name
     */
    public String getTypeName(ObjectName name) {
        // Returns null when the name has no type key.
        String typeName = name.getKeyProperty(TYPE_KEY);

        return typeName;
    }

     /**
      * Returns the type name for an MBean interface.
      *
      * @param mbeanInterface
      */
    public String getTypeName(Class mbeanInterface) {
        // Applies the same TYPE-field-or-class-name rule as getObjectName, so both always agree.
        String objectType = null;
        try {
            Field typeField = mbeanInterface.getField(com.sun.cacao.ObjectNameFactory.TYPE_CONSTANT);
            objectType = (String) typeField.get(null);
        } catch (Exception e) {
            objectType = mbeanInterface.getName();
        }
        return objectType;
     }
    
    public String getDomain() {
        return domain;
    }
}
