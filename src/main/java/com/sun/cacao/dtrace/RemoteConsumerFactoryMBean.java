/*
 * Management interface of the factory that creates remote DTrace consumers from an id and a
 * time-to-live in milliseconds, lists their object names, and deletes one or all of them.
 */
package com.sun.cacao.dtrace;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

public interface RemoteConsumerFactoryMBean {

    public static final String TYPE = "RemoteConsumerFactory";

    public ObjectName createRemoteConsumer(String id, long ttlMillis);

    public void deleteRemoteConsumer(ObjectName id) throws InstanceNotFoundException;

    public void deleteAllRemoteConsumers();

    public ObjectName[] getRemoteConsumers();
}
