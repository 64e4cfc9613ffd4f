package com.sun.cacao.agent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.NotificationEmitter;
import javax.management.ObjectName;

public class MBeanServerInvocationHandler
    extends javax.management.MBeanServerInvocationHandler
    implements InvocationHandler {

    /**
     * Weak keys let an interface class be unloaded without this cache holding it. Each value is
     * the list of attribute names for that interface. Handlers share it, so it is synchronized.
     */
    private static Map interfaceCache = Collections.synchronizedMap(new WeakHashMap());
    private final MBeanServerConnection connection;
	private final ObjectName objectName;
	private final Class interfaceClass;
	private boolean isSnapshotProxy = false;
	/**
	 * Stays null until the first snapshot read, unless the caller supplies it. Once set, it is
	 * never refreshed.
	 */
	private Map attributeMap;


    /**
     * Create a new MBeanServerInvocationHandler object.
     *
     * @param	connection	Connection to MBeanServer
     * @param	objectName	MBean object name
     * @param	interfaceClass	Interface proxy will support
     * @param	isSnapshotProxy	True == use attribute Map to fetch attribute
	 * values, false == get up to date attribute values from the server.
     */
    public MBeanServerInvocationHandler(MBeanServerConnection connection,
								ObjectName objectName,
								Class interfaceClass,
								boolean isSnapshotProxy) {
		this(connection, objectName, interfaceClass, isSnapshotProxy, null);
    }


    /**
     * Create a new MBeanServerInvocationHandler object.
     *
     * @param	connection	Connection to MBeanServer
     * @param	objectName	MBean object name
     * @param	interfaceClass	Interface proxy will support
     * @param	isSnapshotProxy	True == use attribute Map to fetch attribute
	 * values, false == get up to date attribute values from the server.
     * @param	attributeMap	Map of cached attributes.
     */
    public MBeanServerInvocationHandler(MBeanServerConnection connection,
								ObjectName objectName,	
								Class interfaceClass, boolean isSnapshotProxy,
								Map attributeMap) {
		// superclass handles live invocations
		super(connection, objectName);
		this.connection = connection;
		this.objectName = objectName;
		this.interfaceClass = interfaceClass;
		this.isSnapshotProxy = isSnapshotProxy;
		this.attributeMap = attributeMap;
    }

	/**
	 * Return proxy instance that implements requested interface.
	 * 
     * @param	connection	Connection to MBeanServer
     * @param	objectName	Object name to proxy
     * @param	interfaceClass	interface proxy shall implement
     * @param	notificationEmitter	also implement NotificationEmitter
     *		(live proxies only)
     * @param	isSnapshotProxy	Use snapshot or live attribute values
     *	<em>false</em>: approach is to fetch attribute values from MBeanServer
     *		attribute values are never cached
     *	<em>true</em>: use connection.getAttributes(ObjectName, String[])
     *		to build an attribute map. Use map as attribute value cache.
	 * @return	Proxy instance implementing requested interface
	 */
    public static Object newProxyInstance(MBeanServerConnection connection,
		ObjectName objectName, Class interfaceClass,
		boolean notificationEmitter, boolean isSnapshotProxy
	) {
		MBeanServerInvocationHandler handler =
		    new MBeanServerInvocationHandler(connection, objectName,
			interfaceClass, isSnapshotProxy);
		final Class[] interfaces;

	// NotificationEmitter is added only for live proxies. The snapshot path in invoke rejects
	// every interface method that is not a getter.
	if (!isSnapshotProxy && notificationEmitter) {
	    interfaces =
		new Class[] { interfaceClass,
				NotificationEmitter.class };
	} else {
		interfaces = new Class[] { interfaceClass };
	}
		// The proxy is defined in the interface's own class loader.
		return Proxy.newProxyInstance(interfaceClass.getClassLoader(),
		    interfaces, handler);
    }


	/**
	 * Return proxy instance that implements requested interface.
	 *
     * @param	connection	Connection to MBeanServer
     * @param	interfaceClass	interface proxy shall implement
     * @param	attributeMap	attribute map to use for attribute values
	 * @return	Proxy instance implementing requested interface
	 */
    public static Object newProxyInstance(MBeanServerConnection connection,
		Class interfaceClass, Map attributeMap
	) {
		// The object name is null, so every value has to come from the supplied map.
		MBeanServerInvocationHandler handler =
		    new MBeanServerInvocationHandler(connection, null /*objname*/,
			interfaceClass, true /*isSnapshotProxy*/, attributeMap);
		final Class[] interfaces = new Class[] { interfaceClass };
		return Proxy.newProxyInstance(interfaceClass.getClassLoader(),
		    interfaces, handler);
    }


	/**
	 * Process method call.
	 *
	 * @param	proxy	Proxied instance
	 * @param	method	Method about to be invoked
	 * @param	args	Proxied instance argument for method
	 */
    public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable {
	// Live proxies hand every call, including setters and operations, to the standard JMX handler,
	// and so do all proxies for toString, hashCode and equals, which it answers locally.
	if (!isSnapshotProxy || method.getDeclaringClass() == Object.class) {
	    return super.invoke(proxy, method, args);
	} else {
	    String name = method.getName();
	    Class rtypes = method.getReturnType();
	    String attrName = null;

	    // Proxy passes null rather than an empty array for methods that take no arguments.
	    int argCount = args == null ? 0 : args.length;

	    // For example, getUptime() with no arguments and a non-void return reads attribute
	    // "Uptime".
	    if (name.startsWith("get") && name.length() > 3
		&& argCount == 0
		&& !rtypes.equals(void.class)
	    ) {
		attrName = name.substring(3);
	    } else if (name.startsWith("is") && name.length() > 2
		&& argCount == 0
		&& (rtypes.equals(boolean.class) || rtypes.equals(Boolean.class))
	    ) {
		attrName = name.substring(2);
	    } else {
		// Snapshot proxies are read-only. Setters and operations always fail here.
		throw new RuntimeException("snapshotProxy cannot invoke "+ method.getName());
	    }
	    // An attribute missing from the snapshot falls back to a live call through the superclass.
	    try {
		return getAttribute(attrName);
	    } catch (IllegalArgumentException e) {
		return super.invoke(proxy, method, args);
	    }
	}
    }

    /**
     * Synchronized so that one handler fills its map once, even when proxy calls run concurrently.
     */
    private synchronized Object getAttribute(String attrName) throws Throwable {
		if (attributeMap == null) {

			ArrayList l = (ArrayList) interfaceCache.get(interfaceClass);

			if (l == null) {
				l = new ArrayList();
				addAttributes(l, interfaceClass);
				// Only directly extended interfaces are scanned, not their own parents.
				Class[] subInterfaces = interfaceClass.getInterfaces();
				for (int i = 0; i < subInterfaces.length; i++) {
					addAttributes(l, subInterfaces[i]);
				}
				interfaceCache.put(interfaceClass, l);
			}
			// One bulk read for all names. getAttributes leaves out attributes it could not read,
			// so those later take the live fallback.
			AttributeList attrs = connection.getAttributes(objectName,
			 (String[]) (l.toArray(new String[0])));

			attributeMap = new HashMap();
			for (Iterator i = attrs.iterator(); i.hasNext(); ) {
			Attribute a = (Attribute) i.next();
			attributeMap.put(a.getName(), a.getValue());
			}

		}
		// Uses containsKey so that an attribute whose value is null returns null instead of being
		// treated as absent.
		if (!attributeMap.containsKey(attrName)) {
			throw new IllegalArgumentException("Unable to fetch attribute "+ attrName);
		}
		return attributeMap.get(attrName);
	}

	/**
	 * Must apply the same getter and "is" rules as invoke, or the names fetched won't match the
	 * names looked up. getDeclaredMethods sees only the methods this interface declares itself.
	 */
	private void addAttributes(List l, Class mbeanClass) {
		Method[] methods = mbeanClass.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			if (Modifier.isPublic(methods[i].getModifiers())) {
				String name = methods[i].getName();
				Class rtype = methods[i].getReturnType();
				Class[] parms = methods[i].getParameterTypes();
				// getter ?
				if (name.startsWith("get") && name.length() > 3
					&& parms.length == 0
					&& !rtype.equals(void.class)
				)
				{
					l.add(name.substring(3));
				}
				else {
				// "is" property - need Boolean check too ...
					if (name.startsWith("is") && name.length() > 2
						&& parms.length == 0
						&& (rtype.equals(boolean.class) ||
							rtype.equals(Boolean.class))
					)
					{
						l.add(name.substring(2));
					}
				}
			}
		}
	}

}
