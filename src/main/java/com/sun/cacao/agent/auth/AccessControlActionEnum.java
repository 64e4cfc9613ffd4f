/*
 * Fixed set of sixteen access-control actions, one per MBeanServer method that access controllers
 * check, each carrying the method name as its name. The private constructor means only these
 * constants exist. Their declaration order is the construction order that the class comment ties
 * to the serialized form, so a new value belongs after UNREGISTER_MBEAN and no existing value may
 * be removed or moved.
 */
package com.sun.cacao.agent.auth;

/**
 * The actions that access controllers check. The name of each value is the
 * name of the MBeanServer method doing the action, as used in the keys of
 * the "rootacl" properties files. The values are built in a fixed order, as
 * only the ordinal is serialized.
 */
public final class AccessControlActionEnum extends com.sun.cacao.Enum {

    /**
     * The constants are listed alphabetically by method name; GET_CLASS_LOADER and
     * GET_CLASS_LOADER_FOR are separate actions, as are QUERY_MBEANS and QUERY_NAMES.
     */
    public static final AccessControlActionEnum ADD_NOTIFICATION_LISTENER =
        new AccessControlActionEnum("addNotificationListener");
    public static final AccessControlActionEnum GET_ATTRIBUTE =
        new AccessControlActionEnum("getAttribute");
    public static final AccessControlActionEnum GET_CLASS_LOADER =
        new AccessControlActionEnum("getClassLoader");
    public static final AccessControlActionEnum GET_CLASS_LOADER_FOR =
        new AccessControlActionEnum("getClassLoaderFor");
    public static final AccessControlActionEnum GET_DOMAINS =
        new AccessControlActionEnum("getDomains");
    public static final AccessControlActionEnum GET_MBEAN_INFO =
        new AccessControlActionEnum("getMBeanInfo");
    public static final AccessControlActionEnum GET_OBJECT_INSTANCE =
        new AccessControlActionEnum("getObjectInstance");
    public static final AccessControlActionEnum INSTANTIATE =
        new AccessControlActionEnum("instantiate");
    public static final AccessControlActionEnum INVOKE =
        new AccessControlActionEnum("invoke");
    public static final AccessControlActionEnum IS_INSTANCE_OF =
        new AccessControlActionEnum("isInstanceOf");
    public static final AccessControlActionEnum QUERY_MBEANS =
        new AccessControlActionEnum("queryMBeans");
    public static final AccessControlActionEnum QUERY_NAMES =
        new AccessControlActionEnum("queryNames");
    public static final AccessControlActionEnum REGISTER_MBEAN =
        new AccessControlActionEnum("registerMBean");
    public static final AccessControlActionEnum REMOVE_NOTIFICATION_LISTENER =
        new AccessControlActionEnum("removeNotificationListener");
    public static final AccessControlActionEnum SET_ATTRIBUTE =
        new AccessControlActionEnum("setAttribute");
    public static final AccessControlActionEnum UNREGISTER_MBEAN =
        new AccessControlActionEnum("unregisterMBean");

    /**
     * The name must spell the MBeanServer method exactly, since it is the key looked up in the
     * rootacl files.
     */
    private AccessControlActionEnum(String name) {
        super(name);
    }
}
