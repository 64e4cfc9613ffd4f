/*
 * Stand-in for the JMXMP server provider, written for this project.
 */
package javax.management.remote.jmxmp;

import java.io.IOException;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerProvider;
import javax.management.remote.JMXServiceURL;

/**
 * Lets JMXConnectorServerFactory make {@link JMXMPConnectorServer}s for
 * "jmxmp" URLs (listed in META-INF/services).
 */
public class JMXMPConnectorServerProvider implements JMXConnectorServerProvider {

    public JMXConnectorServer newJMXConnectorServer(JMXServiceURL url,
            Map environment, MBeanServer mbeanServer)
        throws IOException {
        return new JMXMPConnectorServer(url, environment, mbeanServer);
    }
}
