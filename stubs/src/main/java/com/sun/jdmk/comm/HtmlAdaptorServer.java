/*
 * Stand-in for the com.sun.jdmk HTML adaptor, written for this project.
 */
package com.sun.jdmk.comm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.TreeSet;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * A small HTTP server listing the names of the MBeans of the MBeanServer it is
 * registered in.
 */
public class HtmlAdaptorServer
    implements HtmlAdaptorServerMBean, MBeanRegistration {

    private final int port;
    private MBeanServer mbs;
    private HttpServer server;

    public HtmlAdaptorServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                page(exchange);
            }
        });
        s.start();
        server = s;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name) {
        this.mbs = server;
        return name;
    }

    public void postRegister(Boolean registrationDone) {
    }

    public void preDeregister() {
    }

    public void postDeregister() {
    }

    /**
     * Every request path gets only a list of the registered MBean names, unlike the Java DMK HTML
     * adaptor, which also shows each MBean's attributes and lets a browser set attributes and
     * invoke operations.
     */
    private void page(HttpExchange exchange) throws IOException {
        int status = 200;
        StringBuffer html = new StringBuffer("<html><body>");
        try {
            html.append("<h1>MBeans</h1><ul>");
            Iterator i = new TreeSet(mbs.queryNames(null, null)).iterator();
            while (i.hasNext()) {
                String name = i.next().toString();
                html.append("<li>").append(escape(name)).append("</li>");
            }
            html.append("</ul>");
        } catch (Exception e) {
            status = 404;
            html.append("<p>").append(escape(e.toString())).append("</p>");
        }
        html.append("</body></html>");
        byte[] bytes = html.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type",
                                          "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
    }
}
