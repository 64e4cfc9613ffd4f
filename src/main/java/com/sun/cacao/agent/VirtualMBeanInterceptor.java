/*
 * Exposes MBeans that exist only as instance names from a subclass, all sharing one management
 * interface, by acting as an MBeanServer interceptor. The constructor builds a single read-only
 * MBeanInfo from the interface's methods, taking descriptions from a properties lookup. start adds
 * the interceptor to the dispatcher, registers it as a StandardMBean and sends a registration
 * notification per instance; stop undoes these steps in reverse. ObjectName-based calls turn names
 * into instance names through the shared object name factory and pass them to abstract
 * String-based methods. Creation, registration, writes and listeners are refused with exceptions.
 */
package com.sun.cacao.agent;

import com.sun.cacao.ObjectNameFactoryInterface;
import com.sun.cacao.agent.auth.AccessControlDispatcher;
import com.sun.cacao.element.ElementSupport;
import com.sun.jdmk.JdmkMBeanServer;
import com.sun.jdmk.interceptor.MBeanServerInterceptor;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.StandardMBean;

/**
 * Implements a MBeanServerInterceptor. While unlocked, it is also registered
 * as a VirtualMBeanInterceptorMBean under the name of the MBean interface it
 * serves, which VirtualMBeanClient looks up.
 */
public abstract class VirtualMBeanInterceptor
	extends ElementSupport
	implements MBeanServerInterceptor, VirtualMBeanInterceptorMBean {

	//
	// ---- STATIC ----
	//

	/**
	 * This class's Logger.
	 */
	static private Logger logger = Logger.getLogger("com.sun.cacao.agent");


	/**
	 * The log tag to use in logger's messages.
	 */
	static private final String logTag = "VirtualMBeanInterceptor";


	//
	// ---- INSTANCE ----
	//

	/**
	 * the MbeanInfo of this MBean.
	 */
	private final MBeanInfo mbInfo;


	/**
	 * MBeanServerDelegate used to forward MBeanServerNotification.
	 */
	private final MBeanServerDelegate forwarder;


	/**
	 * m bean interface
	 */
	private final Class mBeanInterface;


	/**
	 * object name factory
	 */
	private final ObjectNameFactoryInterface objectNameFactory;


	/**
	 * dispatcher
	 */
	private final VirtualMBeanDomainDispatcher dispatcher;


	/**
	 * Get a reference on the object name factory used by this interceptor.
	 */

	public ObjectNameFactoryInterface getObjectNameFactory() { 
		return objectNameFactory; 
	}


	/**
	 * Called once, from the constructor after every field is set. Only the delegate is checked;
	 * the other fields come straight from the dispatcher.
	 */
	private void checkInitialization()
		throws IllegalArgumentException {
		if (forwarder == null) {
			throw new IllegalArgumentException("Bad initialization: MBeanServerDelegate must not be null.");
		}
	}


	/**
	 * Get the MBeanServerDelegate used for sending
	 * MBeanServerNotifications.
	 */
	private final synchronized MBeanServerDelegate forwarder() { 
		return forwarder; 
	}


	/**
	 * Used as the class name in each ObjectInstance built by getObjectInstance and queryMBeans. It
	 * is the runtime subclass name unless a subclass overrides it.
	 */
	protected String getMBeanClassName() {
		return this.getClass().getName();
	}


	/**
	 * For each instance, builds its ObjectName through the factory and sends an
	 * MBeanServerNotification of the given type through the delegate, with the standard delegate
	 * name as source and sequence number 0. A failure for one instance is logged and the loop
	 * moves on. A null or empty array sends nothing.
	 */
	private final void sendMBeanServerNotifications(String notifType) {
		String[] instances = getInstances();
		/*
		 * if there are no instances for this virtual MBeanServer interceptor,
		 * do not send any notification
		 */
		if (null == instances) {
			return;
		}

		for (int i = 0; i < instances.length; i++) {
			try {
				ObjectName obj = objectNameFactory.getObjectName(getMBeanInterface(), instances[i]);
				ObjectName delegateName = new ObjectName("JMImplementation:type=MBeanServerDelegate");
				Notification notif = new MBeanServerNotification(
					notifType, delegateName, 0, obj);
				MBeanServerDelegate fwd = this.forwarder();
				fwd.sendNotification(notif);
			} catch (Exception e) {
				logger.log(Level.WARNING, "caught exception", e);
			}
		}
	}


	public Class getMBeanInterface() {
		return mBeanInterface;
	}


	/**
	 * dispatcher.getMBeanServer() must return a JdmkMBeanServer, or the cast throws
	 * ClassCastException before any field is set.
	 */
	public VirtualMBeanInterceptor(VirtualMBeanDomainDispatcher dispatcher, Class mBeanInterface) {
		super(null);
		this.forwarder = ((JdmkMBeanServer)dispatcher.getMBeanServer()).getMBeanServerDelegate();
		this.dispatcher = dispatcher;
		this.objectNameFactory = dispatcher.getObjectNameFactory();
		this.mBeanInterface = mBeanInterface;

		checkInitialization();

		Method[] methods = null;
		try {
			methods = mBeanInterface.getMethods();
		} catch (Exception e) {
			logger.log(Level.WARNING, "caught exception", e);
		}

		// Descriptions are looked up by the concrete class name and the key "description". When
		// none are found, an empty Properties is used, so every lookup below falls back to its
		// default text.
		Properties props = AccessControlDispatcher.getPropertiesForClass(
			this.getClass().getName(), "description",
			this.getClass().getClassLoader());
		if (props == null) {
			props = new Properties();
		}

		ArrayList attrList = new ArrayList();
		ArrayList operList = new ArrayList();

		for (int i = 0; i < methods.length; i++) {
			String methodName = methods[i].getName();
			Class[] parameterTypes = methods[i].getParameterTypes();
			Class returnType = methods[i].getReturnType();

			String desc;
			// A no-argument, non-void getter longer than "get" becomes a read-only attribute named
			// after the prefix. For example, getUptime() returning long gives attribute "Uptime"
			// of type "long", described by key "desc.attribute.Uptime".
			if (methodName.startsWith("get") &&
				methodName.length() > 3 &&
				parameterTypes.length == 0 &&
				!returnType.equals(void.class)) {
				String attrName = methodName.substring(3);

				desc = props.getProperty(DESC_ATTR + attrName,
									 DESC_ATTR_TEXT);
				attrList.add(new MBeanAttributeInfo(attrName,
													returnType.getName(),
													desc, true, false, false));
			} else if (methodName.startsWith("is") &&
				methodName.length() > 2 &&
				parameterTypes.length == 0 &&
				returnType.equals(boolean.class)) {
				String attrName = methodName.substring(2);

				desc = props.getProperty(DESC_ATTR + attrName,
										 DESC_ATTR_TEXT);
				attrList.add(new MBeanAttributeInfo(attrName,
													returnType.getName(),
													desc, true, false, false));
			} else if (methodName.startsWith("set") &&
				methodName.length() > 3 &&
				parameterTypes.length == 1 &&
				returnType.equals(void.class)) {
				logger.severe("set operations are not supported");
			} else {
				MBeanParameterInfo[] signature =
					new MBeanParameterInfo[parameterTypes.length];
				for (int j = 0; j < parameterTypes.length; j++) {
					String paramName = props.getProperty(DESC_OP + methodName +
						"." + j, "p" + (j + 1));
					String paramDesc = props.getProperty(DESC_OP + methodName +
						"." + paramName);
					signature[j] =
						new MBeanParameterInfo(paramName,
											   parameterTypes[j].getName(),
											   paramDesc);
				}
				desc = props.getProperty(DESC_OP + methodName,
										 DESC_OP_TEXT);
				operList.add(new MBeanOperationInfo(methodName, desc, signature,
					returnType.getName(), MBeanOperationInfo.ACTION));
			}
		}

		// Both arrays keep the order returned by getMethods, which Java does not define.
		int n = attrList.size();
		MBeanAttributeInfo[] attributeInfos = new MBeanAttributeInfo[n];
		for (int i = 0; i < n; i++) {
			attributeInfos[i] = (MBeanAttributeInfo)attrList.get(i);
		}

		n = operList.size();
		MBeanOperationInfo[] operationInfos = new MBeanOperationInfo[n];
		for (int i = 0; i < n; i++) {
			operationInfos[i] = (MBeanOperationInfo)operList.get(i);
		}

		// The class description comes from key "desc". MBeanInfo treats the null constructor and
		// notification arrays as empty.
		String classDesc = props.getProperty(DESC, DESC_CLASS_TEXT);

		mbInfo =
			new MBeanInfo(this.getClass().getName(),
						  classDesc, attributeInfos, null,
						  operationInfos, null);
	}


	/**
	 * Name of the VirtualMBeanInterceptorMBean: the interface name is the instance name.
	 */
	private ObjectName getInterceptorObjectName() {
		// The interface's fully qualified name serves as the instance name, so there is one such
		// MBean per served interface.
		return objectNameFactory.getObjectName(VirtualMBeanInterceptorMBean.class,
			mBeanInterface.getName());
	}


	/**
	 * The interceptor is added before anything else, so the dispatcher routes this interface's
	 * names before any notification announces them. A registration failure becomes an unchecked
	 * exception carrying only the cause's text.
	 */
	protected void start() {
		logger.entering(logTag, "start");
		this.dispatcher.addInterceptor(this);		
		// The dispatcher serves only the type of the interface, so this name, in the same
		// domain, goes to the default interceptor.
		try {
			dispatcher.getMBeanServer().registerMBean(
				new StandardMBean(this, VirtualMBeanInterceptorMBean.class),
				getInterceptorObjectName());
		} catch (Exception e) {
			throw new RuntimeException("Cannot register " + getInterceptorObjectName() +
				": " + e);
		}
		// send an MBeanServerNotification for each instance
		sendMBeanServerNotifications(MBeanServerNotification.REGISTRATION_NOTIFICATION);
	}


	/**
	 * Unregistration failures are only logged, so removal from the dispatcher and the
	 * unregistration notifications still go ahead. getInstances is called again after the removal.
	 */
	protected void stop() {
		logger.entering(logTag, "stop");
		try {
			dispatcher.getMBeanServer().unregisterMBean(getInterceptorObjectName());
		} catch (Exception e) {
			logger.log(Level.WARNING, "caught exception", e);
		}
		this.dispatcher.removeInterceptor(this);
		// send an MBeanServerNotification for each instance
		sendMBeanServerNotifications(MBeanServerNotification.UNREGISTRATION_NOTIFICATION);
	}


	/*
	 ************************************************************
	 * Virtual MBeanServer specific services to be implemented
	 ************************************************************
	 */

	/**
	 * extended service
	 * return an array of all instances name, null in case of none
	 */
	public abstract String[] getInstances();


	/**
	 * Reads the attributes of every instance matching the query, for
	 * snapshot proxies.
	 *
	 * @param attributes the attribute names, or null for all of them
	 * @param query the query the object names must match, or null for all
	 * @return a map of instance name to a map of attribute name to value
	 */
	public Map obtainBulkAttributes(String[] attributes, QueryExp query) {
		// With a null list, every attribute built in the constructor is requested, that is, only
		// the getter and "is" derived names.
		if (attributes == null) {
			MBeanAttributeInfo[] infos = mbInfo.getAttributes();
			attributes = new String[infos.length];
			for (int i = 0; i < infos.length; i++) {
				attributes[i] = infos[i].getName();
			}
		}
		// The query gets the MBeanServer here because queryNames below applies it without setting
		// one, and attribute-based query expressions read values through the server.
		if (query != null) {
			query.setMBeanServer(dispatcher.getMBeanServer());
		}
		Map result = new HashMap();
		// The null pattern matches every instance, and each ObjectName is turned back into its
		// instance name. For example, instance "a" with Uptime 5 gives {"a": {"Uptime": 5}}.
		for (Iterator i = queryNames(null, query).iterator(); i.hasNext();) {
			String instance = objectNameFactory.getInstanceName((ObjectName)i.next());
			try {
				AttributeList list = getAttributes(instance, attributes);
				Map values = new HashMap();
				for (Iterator j = list.iterator(); j.hasNext();) {
					Attribute attr = (Attribute)j.next();
					values.put(attr.getName(), attr.getValue());
				}
				result.put(instance, values);
			} catch (Exception e) {
				// an instance gone since the query is left out
				logger.log(Level.FINE, "caught exception", e);
			}
		}
		return result;
	}


	/*
	 ************************************************************
	 * MBeanServerInterceptor interfaces implementation
	 ************************************************************
	 */


	public final void addNotificationListener(
		ObjectName name, NotificationListener listener,
		NotificationFilter filter, Object handback)
		throws InstanceNotFoundException {
		// These virtual MBeans never broadcast, so every listener call on them fails as an unknown
		// broadcaster.
		throw new InstanceNotFoundException("No broadcaster by that name");
	}


	public final void addNotificationListener(
		ObjectName name, ObjectName listener,
		NotificationFilter filter, Object handback)
		throws InstanceNotFoundException {
		throw new InstanceNotFoundException("No broadcaster by that name");
	}


	public final ObjectInstance createMBean(String className, ObjectName nameWithNoWildcards,
		Object parameters[], String signature[])
		throws ReflectionException, InstanceAlreadyExistsException,
		MBeanRegistrationException, MBeanException,
		NotCompliantMBeanException {

		// Both createMBean overloads refuse creation; instances come only from getInstances.
		throw new MBeanRegistrationException(null, "Create MBean not allowed.");
	}


	public final ObjectInstance createMBean(
		String className, ObjectName nameWithNoWildcards,
		ObjectName loaderWithNoWildcards,
		Object parameters[],
		String signature[])
		throws
		ReflectionException,
		InstanceAlreadyExistsException,
		MBeanRegistrationException,
		MBeanException,
		NotCompliantMBeanException,
		InstanceNotFoundException {

		throw new MBeanRegistrationException(null, "Create MBean not allowed.");
	}


	/**
	 * Reduces to a one-name getAttributes call and accepts only a list holding exactly one entry
	 * with the requested name. AttributeNotFoundException passes through unchanged; any other
	 * failure, including InstanceNotFoundException, is wrapped in an MBeanException. For example,
	 * asking for "Uptime" and getting [Uptime=5] returns 5, while an empty list fails.
	 */
	public final Object getAttribute(ObjectName name, String attribute)
		throws
		MBeanException,
		AttributeNotFoundException,
		InstanceNotFoundException,
		ReflectionException {
		try {
			if (attribute == null) {
				throw new AttributeNotFoundException("null");
			}
			AttributeList attributeList = this.getAttributes(name, new String[] {attribute});
			if (attributeList.isEmpty()) {
				throw new AttributeNotFoundException(attribute + " (returned attribute list was empty)");
			}
			if (attributeList.size() != 1) {
				throw new AttributeNotFoundException("Returned attribute expected to contain only one element, (" +
					attributeList.size() + " found)");
			}
			Attribute attr = (Attribute)attributeList.get(0);
			if (!attr.getName().equals(attribute)) {
				throw new AttributeNotFoundException(attribute + " (not found in the returned attribute list)");
			}
			return attr.getValue();
		} catch (AttributeNotFoundException x) {
			throw x;
		} catch (Exception x) {
			throw new MBeanException(x, "Failed to get " + attribute);
		}
	}


	public AttributeList getAttributes(
		ObjectName name, String attributes[])
		throws InstanceNotFoundException, ReflectionException {

		// A null name is rejected before it reaches the factory.
		if (name == null) {
			throw new InstanceNotFoundException("null");
		}

		// An IOException while resolving or reading is logged and reported as a ReflectionException.
		try {
			return getAttributes(objectNameFactory.getInstanceName(name), attributes);
		} catch (IOException e) {
			logger.log(Level.WARNING, "caught exception", e);
			throw new ReflectionException(e, "Failed to get attributes");
		}
	}


	/**
	 * Subclasses read the named attributes of one instance here; the ObjectName overload and
	 * obtainBulkAttributes both rely on it.
	 */
	public abstract AttributeList getAttributes(
		String instanceName, String attributes[])
		throws
		InstanceNotFoundException,
		ReflectionException,
		IOException;


	/**
	 * All three class loader methods return the concrete class's loader for any name, without
	 * checking registration.
	 */
	public final ClassLoader getClassLoader(ObjectName name)
		throws InstanceNotFoundException {

		return this.getClass().getClassLoader();
	}


	public final ClassLoader getClassLoaderFor(ObjectName name)
		throws InstanceNotFoundException {

		return this.getClass().getClassLoader();
	}


	/**
	 * This method always returns null.
	 */
	public final String getDefaultDomain() {
		return null;
	}


	/**
	 * This method returns the list of domains of the MBeans exposed by this interceptor
	 */
	public final String[] getDomains() {

		// Collects each distinct domain among all current instance names. When there are no
		// instances, the result is an empty array.
		Set names = queryNames(null, null);
		Set tmpSet = new HashSet(1);

		for (Iterator i = names.iterator(); i.hasNext();) {
			ObjectName x = (ObjectName)i.next();
			String domain = x.getDomain();
			if (tmpSet.contains(domain)) {
				continue;
			} else {
				tmpSet.add(domain);
			}
		}

		String result[] = new String[tmpSet.size()];
		return (String[])tmpSet.toArray(result);
	}


	public final ClassLoader getMBeanClassLoader(ObjectName name)
		throws InstanceNotFoundException {

		return this.getClass().getClassLoader();
	}


	/**
	 *  Get number of registered MBeans.
	 */
	public Integer getMBeanCount() {
		// Counts every current instance name; the count is 0 when getInstances returns null.
		return new Integer(queryNames(null, null).size());
	}


	/**
	 * Get the MBeanInfo object of a MBean.
	 */
	public MBeanInfo getMBeanInfo(ObjectName name)
		throws InstanceNotFoundException, IntrospectionException, ReflectionException {

		// The same MBeanInfo is returned for every name, whether or not it is registered.
		return mbInfo;
	}


	/**
	 * Get the ObjectInstance of a MBean.
	 */
	public ObjectInstance getObjectInstance(ObjectName name)
		throws InstanceNotFoundException {
		if (name == null) { // check the name first
			throw new InstanceNotFoundException("null");
		}
		// Registration is decided by the subclass through the instance-name overload of
		// isRegistered.
		if (isRegistered(name)) {
			return new ObjectInstance(name, getMBeanClassName());
		}
		throw new InstanceNotFoundException(objectNameFactory.getInstanceName(name) + " not registered.");
	}


	/**
	 * Invoke an operation.
	 */
	public Object invoke(ObjectName name, String operationName,
		Object params[], String signature[])
		throws InstanceNotFoundException, MBeanException, ReflectionException {

		// A null name is rejected before lookup; an unregistered name also fails, naming the
		// instance.
		if (name == null) {
			throw new InstanceNotFoundException("null");
		}

		// An IOException from the subclass is logged and reported as an MBeanException.
		if (isRegistered(name)) {
			try {
				return invoke(objectNameFactory.getInstanceName(name), operationName, params, signature);
			} catch (IOException e) {
				logger.log(Level.WARNING, "caught exception", e);
				throw new MBeanException(e, "Failed to invoke " + operationName);
			}
		}
		throw new InstanceNotFoundException(objectNameFactory.getInstanceName(name) + " not registered.");
	}


	/**
	 * Subclasses perform the operation for one instance; an IOException thrown here becomes an
	 * MBeanException in the ObjectName overload.
	 */
	public abstract Object invoke(String instanceName,
		String operationName, Object params[], String signature[])
		throws InstanceNotFoundException, MBeanException, ReflectionException, IOException;


	/**
	 * Whether the named MBean is registered and this interceptor is an instance of the given class.
	 */
	public final boolean isInstanceOf(ObjectName name, String className)
		throws InstanceNotFoundException {

		// The class is loaded, and initialized, with this class's loader. A load failure answers
		// false rather than throwing. For example, VirtualMBeanInterceptorMBean's name answers
		// true.
		if (isRegistered(name) == false) {
			throw new InstanceNotFoundException("Mbean not registered : " + name);
		}

		Class clazz = null;
		try {
			clazz = Class.forName(className,
								  true,
								  this.getClass().getClassLoader());
		} catch (Exception e) {
			return false;
		}

		return clazz.isInstance(this);
	}


	/**
	 * Check whether the MBean is registered with the MBean server.
	 */
	public boolean isRegistered(ObjectName name)
		throws RuntimeOperationsException {

		// An IOException from the subclass is logged and reported as not registered.
		try {
			return isRegistered(objectNameFactory.getInstanceName(name));
		} catch (IOException e) {
			logger.log(Level.WARNING, "caught exception", e);
		}
		return false;
	}


	/**
	 * Subclasses decide whether one instance name currently exists. isRegistered,
	 * getObjectInstance, invoke and isInstanceOf all depend on it.
	 */
	public abstract boolean isRegistered(
		String instanceName)
		throws IOException;


	/*
	 * Query mbean by pattern, and qualifier
	 */

	public Set queryMBeans(ObjectName name, QueryExp query) {

		// Each matching name is paired with the same class name from getMBeanClassName.
		Set names = queryNames(name, query);
		Set result = new HashSet(names.size());

		String className = this.getMBeanClassName();

		for (Iterator i = names.iterator(); i.hasNext();) {
			ObjectName n = (ObjectName)i.next();
			result.add(new ObjectInstance(n, className));
		}

		return result;
	}


	/**
	 * Builds an ObjectName for each instance, keeps it only if the pattern (when given) and then
	 * the query match. A query that throws drops that name without logging. For example, instances
	 * "a" and "b" with a pattern matching only a's name give a set of one.
	 */
	public final Set queryNames(ObjectName objectNamePattern, QueryExp query) {

		String instances[];

		instances = getInstances();
		/*
		 * if there are no instances, return an empty set
		 */
		if (null == instances) {
			return new HashSet();
		}

		HashSet result = new HashSet(instances.length);

		for (int i = 0; i < instances.length; i++) {
			ObjectName objectName = this.objectNameFactory.getObjectName(this.mBeanInterface, instances[i]);
			if (objectNamePattern == null || objectNamePattern.apply(objectName)) {
				try {
					if (query == null || query.apply(objectName)) {
						result.add(objectName);
					}
				} catch (Exception e) {}
			}
		}

		return result;
	}


	/**
	 * Registering MBeans is not allowed.
	 */
	public final ObjectInstance registerMBean(Object object, ObjectName name)
		throws InstanceAlreadyExistsException, MBeanRegistrationException,
		NotCompliantMBeanException {

		// Only the interceptor itself is registered, through start; outside registration through
		// this interceptor is refused.
		throw new MBeanRegistrationException(null, "Register MBean not allowed.");
	}


	/**
	 * Notification listeners are not supported.
	 */
	public final void removeNotificationListener(
		ObjectName name, NotificationListener listener,
		NotificationFilter filter, Object handback)
		throws
		InstanceNotFoundException,
		ListenerNotFoundException {

		throw new InstanceNotFoundException("No broadcaster by that name");
	}


	public final void removeNotificationListener(
		ObjectName name, ObjectName listener,
		NotificationFilter filter, Object handback)
		throws
		InstanceNotFoundException,
		ListenerNotFoundException {
		throw new InstanceNotFoundException("No broadcaster by that name");
	}


	public final void removeNotificationListener(
		ObjectName name, NotificationListener listener)
		throws InstanceNotFoundException, ListenerNotFoundException {
		throw new InstanceNotFoundException("No broadcaster by that name");
	}


	public final void removeNotificationListener(
		ObjectName name, ObjectName listener)
		throws
		InstanceNotFoundException,
		ListenerNotFoundException {
		throw new InstanceNotFoundException("No broadcaster by that name");
	}


	/**
	 * Both setAttribute and setAttributes refuse writes, matching the read-only attributes built
	 * in the constructor.
	 */
	public final void setAttribute(
		ObjectName name,
		Attribute attribute)
		throws
		InstanceNotFoundException,
		AttributeNotFoundException,
		InvalidAttributeValueException,
		MBeanException,
		ReflectionException {
		throw new MBeanException(null, "setAttribute() not allowed");
	}


	public final AttributeList setAttributes(
		ObjectName name,
		AttributeList attributes)
		throws
		InstanceNotFoundException,
		ReflectionException {
		throw new InstanceNotFoundException("setAttributes() not allowed");
	}


	public final void unregisterMBean(ObjectName name)
		throws InstanceNotFoundException, MBeanRegistrationException {

		// Instances disappear only when getInstances stops listing them; explicit unregistration
		// is refused.
		throw new MBeanRegistrationException(null, "Unregister MBean not allowed.");
	}


	/**
	 * Property keys for descriptions: "desc" for the class, "desc.attribute.<name>" for attributes
	 * and "desc.operation.<method>" for operations and their parameters.
	 */
	private final static String DESC = "desc";


	private final static String DESC_ATTR = DESC + ".attribute.";


	private final static String DESC_OP = DESC + ".operation.";


	/**
	 * Defaults used whenever the properties lack a matching key.
	 */
	private final static String DESC_ATTR_TEXT =
		"VirtualMBean attribute exposed for management";


	private final static String DESC_OP_TEXT =
		"VirtualMBean operation exposed for management";


	private final static String DESC_CLASS_TEXT =
		"VirtualMBean exposed for management";
}
