/*
 * Stand-in for the com.sun.jdmk HTML adaptor management interface, written for this project.
 */
package com.sun.jdmk.comm;

/**
 * Management interface of {@link HtmlAdaptorServer}.
 */
public interface HtmlAdaptorServerMBean extends CommunicatorServerMBean {
}
