package com.sun.cacao.agent;

import com.sun.cacao.ObjectNameFactoryInterface;
import com.sun.cacao.element.ElementSupport;
import com.sun.jdmk.JdmkMBeanServer;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Routes each type name in one domain to a single virtual MBean interceptor.
 */
public class VirtualMBeanDomainDispatcher extends ElementSupport
	implements DomainDispatcher {
	
	// Logger instance
	private static Logger logger=Logger.getLogger("com.sun.cacao.agent");
	
	// Reference on mbean server
	private MBeanServer mbs;

	// Domain managed by this dispatcher
	private String domain;

	// ObjectName Factory for our domain
	private ObjectNameFactoryInterface objectNameFactory;

	// Interceptor map
	private Map interceptors = new HashMap();


	/**
	 * Constructor.
	 */
	public VirtualMBeanDomainDispatcher(MBeanServer mbs,
					ObjectNameFactoryInterface objnameFac) {
		super(null);
		// Set mbean server
		this.mbs = mbs;
		// Set domain name
		this.domain = objnameFac.getDomain();
		// Set the factory instance
		this.objectNameFactory = objnameFac;
	}


	/**
	 * Returns the mbeanserver for this dispatcher.
	 */
	public MBeanServer getMBeanServer() {
		return mbs;
	}

	/**
	 * Registers this dispatcher with the server interceptor.
	 */
	protected void start() {
		// Requires mbs to be a JdmkMBeanServer whose interceptor is a DispatchInterceptor, or the
		// casts throw ClassCastException.
		logger.fine("starting virtualmbeandomain dispatcher - registering");
		// Id server interceptor
		DispatchInterceptor serverIcp = 
			(DispatchInterceptor)((JdmkMBeanServer)mbs)
				.getMBeanServerInterceptor();
		// Register dispatcher
		serverIcp.addDomainDispatcher(this);
	}


	/**
	 * Unregisters this dispatcher from the server interceptor.
	 */
	protected void stop() {
		logger.fine("stopping virtualmbeandomain dispatcher - registering");
		// Id server interceptor
		DispatchInterceptor serverIcp = 
			(DispatchInterceptor)((JdmkMBeanServer)mbs)
				.getMBeanServerInterceptor();
		// Unregister dispatcher
		serverIcp.removeDomainDispatcher(this);
	}


	/**
	 * Return interceptors for given objnames
	 */
	public Collection getInterceptors(ObjectName name) {
		

		// No name means every interceptor. This returns the map's live values view, not a copy, so
		// later add and remove calls show through it.
		if (name == null) {
			return interceptors.values();
		}
		String typeName = objectNameFactory.getTypeName(name);
		Collection result;

		// A wildcard or missing type name matches every interceptor.
		if ((typeName == null) || typeName.equals("*")) {
			result = interceptors.values();
		}
		else {
			// A specific type gives a set of at most one interceptor, or an empty set when none is
			// registered.
			result = new HashSet();
			if (interceptors.get(typeName) != null) {
				result.add(interceptors.get(typeName));
			}
		}
		return result;
	}
		
	
	/**
	 * Get the domain for this dispatcher.
	 */
	public String getDomain() {
		return domain;
	}


	/**
	* return the object name factory for this dispatcher
	*/
	public ObjectNameFactoryInterface getObjectNameFactory() {
		return objectNameFactory;
	}


	/**
	 * Add an interceptor for domain dispatcher.
	 */
	public VirtualMBeanInterceptor addInterceptor(
	    VirtualMBeanInterceptor interceptor) {
		// The key is the type name from this dispatcher's factory. A second interceptor of the
		// same type replaces the first, which is returned.
		Class cl = interceptor.getMBeanInterface();
		return (VirtualMBeanInterceptor) interceptors.put(
			objectNameFactory.getTypeName(cl),
			interceptor);
	}
		


	/**
	 * Remove an interceptor for domain dispatcher.
	 */
	public VirtualMBeanInterceptor removeInterceptor(
	    VirtualMBeanInterceptor interceptor) {
		ObjectNameFactoryInterface onf =
			interceptor.getObjectNameFactory();
		// Removal uses the interceptor's own factory for the key, so its domain has to match this
		// dispatcher's domain.
		if (!onf.getDomain().equals(this.domain))
			throw new IllegalArgumentException("Incompatible domain");
		Class cl = interceptor.getMBeanInterface();
		// Returns the removed interceptor, or null if none was registered for that type.
		return (VirtualMBeanInterceptor) interceptors.remove(
			onf.getTypeName(cl));
	}
}
