package com.sun.cacao.agent;

import com.sun.cacao.ObjectNameFactoryInterface;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Client-side helpers that reach the virtual MBean interceptor registered for an interface's type.
 */
public class VirtualMBeanClient {

	/**
	 * Return list of proxies implementing the requested interface.
	 * A match against the specified query will happen before
	 * proxies are created. Proxies returned only match the query.
	 *
     * @param	connection	Connection to MBeanServer
     * @param	objectNameFactory	ObjectNameFactory to build query string
     * @param	interfaceClass	Interface proxy will support
     * @param	exp		QueryExp to use for proxy selection
     *			Query match done on server side.
     * 			May be null.
	 * @return	List of proxies implementing requested interface
	 */
	public static List getMBeanProxies(MBeanServerConnection connection,
		ObjectNameFactoryInterface objectNameFactory,
		final Class interfaceClass, QueryExp exp)
		throws IOException {

		// The interceptor is found by the interface's name and used through a
		// VirtualMBeanInterceptorMBean proxy.
		final VirtualMBeanInterceptorMBean interceptor =  (VirtualMBeanInterceptorMBean)
		    JmxClient.getMBeanProxy(connection, objectNameFactory, VirtualMBeanInterceptorMBean.class, interfaceClass.getName(), false);

		// get pairs proxy name, attributes
		Map result = interceptor.obtainBulkAttributes(null, exp);

		// Each value becomes a snapshot proxy that reads attributes from its map, named after its
		// key, the instance name (the JMX handler refuses a null name); an attribute missing from
		// the map is read from the server under that name. List order follows the map's
		// iteration order.
		List proxies = new ArrayList(result.size());
		for (Iterator i = result.entrySet().iterator(); i.hasNext(); ) {
		    Map.Entry entry = (Map.Entry) i.next();
		    ObjectName name = objectNameFactory.getObjectName(interfaceClass,
			(String) entry.getKey());
		    proxies.add(Proxy.newProxyInstance(interfaceClass.getClassLoader(),
			new Class[] { interfaceClass },
			new MBeanServerInvocationHandler(connection, name, interfaceClass,
			    true, (Map) entry.getValue())));
		}
		return proxies;
	}

	/**
	 * Returns the names of all the virtual instances.
	 */
	public static String[] getInstances(MBeanServerConnection connection,
		ObjectNameFactoryInterface objectNameFactory,
		Class interfaceClass) throws IOException {

		// Same lookup as getMBeanProxies, but it returns only the instance names.
		return ((VirtualMBeanInterceptorMBean) JmxClient.getMBeanProxy(connection, objectNameFactory, VirtualMBeanInterceptorMBean.class, interfaceClass.getName(), false)).getInstances();
	}

}
