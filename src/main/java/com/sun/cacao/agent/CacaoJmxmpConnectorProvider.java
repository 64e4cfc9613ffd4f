/*
 * JMXConnectorProvider for the cacao-jmxmp protocol: it checks the URL's protocol and hands the
 * URL and environment to JmxClient.newConnector, which returns an unconnected connector.
 */
package com.sun.cacao.agent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

/**
 * Makes the connectors of <code>service:jmx:cacao-jmxmp://host[:port];name=value...</code>
 * URLs for JMXConnectorFactory (listed in META-INF/services). The URL
 * attributes are described in JmxClient.
 */
public class CacaoJmxmpConnectorProvider implements JMXConnectorProvider {

    public static final String PROTOCOL = "cacao-jmxmp";

    public JMXConnector newJMXConnector(JMXServiceURL url, Map environment)
            throws IOException {
        // A URL of any other protocol is refused here rather than parsed as cacao-jmxmp.
        if (!PROTOCOL.equals(url.getProtocol())) {
            throw new MalformedURLException("not a " + PROTOCOL + " URL: " + url);
        }
        // A null trust manager lets the URL's trustserver attribute choose one.
        return JmxClient.newConnector(url, environment, null);
    }
}
