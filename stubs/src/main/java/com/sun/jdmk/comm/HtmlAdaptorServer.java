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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * A small HTTP server showing the MBeans of the MBeanServer it is registered
 * in: "/" lists their names, "/mbean?name=&lt;name&gt;" the attribute values
 * of one of them.
 */
public class HtmlAdaptorServer
    implements HtmlAdaptorServerMBean, MBeanRegistration {

    private final int port;
    private MBeanServer mbs;
    private HttpServer server;

    public HtmlAdaptorServer(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public synchronized boolean isActive() {
        return server != null;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        if (mbs == null) {
            throw new IllegalStateException("not registered in an MBeanServer");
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

    private void page(HttpExchange exchange) throws IOException {
        int status = 200;
        StringBuffer html = new StringBuffer("<html><body>");
        try {
            String query = exchange.getRequestURI().getRawQuery();
            if (exchange.getRequestURI().getPath().equals("/mbean")
                && query != null && query.startsWith("name=")) {
                ObjectName name = new ObjectName(
                    URLDecoder.decode(query.substring(5), "UTF-8"));
                html.append("<h1>").append(escape(name.toString()))
                    .append("</h1><p>").append(escape(
                        mbs.getMBeanInfo(name).getClassName()))
                    .append("</p><table border=\"1\">")
                    .append("<tr><th>Attribute</th><th>Type</th><th>Value</th></tr>");
                MBeanAttributeInfo[] attrs = mbs.getMBeanInfo(name).getAttributes();
                for (int i = 0; i < attrs.length; i++) {
                    String value;
                    if (!attrs[i].isReadable()) {
                        value = "(write-only)";
                    } else {
                        try {
                            Object v = mbs.getAttribute(name, attrs[i].getName());
                            value = (v instanceof Object[])
                                ? Arrays.deepToString((Object[]) v)
                                : String.valueOf(v);
                        } catch (Exception e) {
                            value = "(unavailable: " + e + ")";
                        }
                    }
                    html.append("<tr><td>").append(escape(attrs[i].getName()))
                        .append("</td><td>").append(escape(attrs[i].getType()))
                        .append("</td><td>").append(escape(value))
                        .append("</td></tr>");
                }
                html.append("</table><p><a href=\"/\">All MBeans</a></p>");
            } else {
                html.append("<h1>MBeans</h1><ul>");
                Iterator i = new TreeSet(mbs.queryNames(null, null)).iterator();
                while (i.hasNext()) {
                    String name = i.next().toString();
                    html.append("<li><a href=\"/mbean?name=")
                        .append(URLEncoder.encode(name, "UTF-8")).append("\">")
                        .append(escape(name)).append("</a></li>");
                }
                html.append("</ul>");
            }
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
