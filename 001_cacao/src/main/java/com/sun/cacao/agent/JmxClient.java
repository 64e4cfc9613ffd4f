package com.sun.cacao.agent;

import com.sun.cacao.ObjectNameFactoryInterface;
import com.sun.cacao.container.Container;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Helpers shared by the agent and its clients.
 */
public class JmxClient {

    /**
     * Reads a string parameter. The environment map is looked at first, when
     * one is given; the container properties are used when the map is null
     * or has no value for the key.
     *
     * @param env the environment, may be null
     * @param key the parameter name
     * @return the value, or null if the parameter is not set
     */
    public static String getStringParameter(Map env, String key) {
        Object value = null;
        if (env != null) {
            value = env.get(key);
        }
        if (value == null) {
            value = Container.getProperty(key);
        }
        return (value == null) ? null : value.toString();
    }

    /**
     * Reads an integer parameter, as getStringParameter does.
     *
     * @param env the environment, may be null
     * @param key the parameter name
     * @return the value
     * @throws IllegalArgumentException if the parameter is not set or is not
     *         a number
     */
    public static int getIntParameter(Map env, String key)
            throws IllegalArgumentException {
        String value = getStringParameter(env, key);
        if (value == null) {
            throw new IllegalArgumentException("no value for " + key);
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid value for " + key
                                               + ": " + value);
        }
    }

    /**
     * Returns a live proxy of the MBean that the factory names for the
     * interface and instance.
     *
     * @param notificationEmitter the proxy also implements NotificationEmitter
     */
    public static Object getMBeanProxy(MBeanServerConnection connection,
            ObjectNameFactoryInterface objectNameFactory, Class interfaceClass,
            String instanceName, boolean notificationEmitter)
            throws IOException {
        ObjectName name =
            objectNameFactory.getObjectName(interfaceClass, instanceName);
        return MBeanServerInvocationHandler.newProxyInstance(connection, name,
            interfaceClass, notificationEmitter, false);
    }

    /**
     * As the five-argument form, but returns null when no such MBean is
     * registered.
     *
     * @param isSnapshotProxy attribute values are read once, when the proxy
     *        is first used
     */
    public static Object getMBeanProxy(MBeanServerConnection connection,
            ObjectNameFactoryInterface objectNameFactory, Class interfaceClass,
            String instanceName, boolean notificationEmitter,
            boolean isSnapshotProxy) throws IOException {
        ObjectName name =
            objectNameFactory.getObjectName(interfaceClass, instanceName);
        if (!connection.isRegistered(name)) {
            return null;
        }
        return MBeanServerInvocationHandler.newProxyInstance(connection, name,
            interfaceClass, notificationEmitter, isSnapshotProxy);
    }
}
