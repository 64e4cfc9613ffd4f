/*
 * Stand-in for the JMXMP client provider, written for this project.
 */
package javax.management.remote.jmxmp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

/**
 * Lets JMXConnectorFactory make {@link JMXMPConnector}s for "jmxmp" URLs
 * (listed in META-INF/services).
 */
public class JMXMPConnectorProvider implements JMXConnectorProvider {

    public JMXConnector newJMXConnector(JMXServiceURL url, Map environment)
        throws IOException {
        if (!"jmxmp".equals(url.getProtocol())) {
            throw new MalformedURLException("not a jmxmp URL: " + url);
        }
        return new JMXMPConnector(url, environment);
    }
}
