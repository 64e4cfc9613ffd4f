/*
 * Stand-in for the JMXMP connector's message layer, written for this project.
 */
package javax.management.remote.jmxmp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * The messages of the stand-in JMXMP protocol, once the connection is set up.
 * Each message is one frame: an int length, then that many bytes holding
 * serialized objects. The first two are a String tag and an Integer id:
 * <ul>
 * <li>"C" (client to server): id, method name, Class[] parameter types,
 *     Object[] arguments. The method is one of MBeanServerConnection, or
 *     "addListener" (arguments ObjectName, Integer listener id,
 *     NotificationFilter).
 * <li>"R" (server to client): id of the call, Boolean ok, then the result or
 *     the Throwable thrown.
 * <li>"N" (server to client): listener id, Notification.
 * </ul>
 * A message whose later objects cannot be read is still known by its tag and
 * id.
 *
 * <p>Before that, the set-up: the server sends its profiles (writeUTF, "" for
 * none, else e.g. "TLS SASL/PLAIN"); with "TLS" both sides start TLS over the
 * socket, the server in server mode; with "SASL/PLAIN" the client sends the
 * PLAIN message as an int length and bytes; the server answers (writeUTF)
 * "OK &lt;connection id&gt;" or "ERR &lt;reason&gt;" and closes on refusal.</p>
 */
class Channel {

    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;

    Channel(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(
            new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(
            new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * Send one frame holding the given objects.
     */
    void send(Object[] parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        for (int i = 0; i < parts.length; i++) {
            oos.writeObject(parts[i]);
        }
        oos.close();
        synchronized (out) {
            out.writeInt(bytes.size());
            bytes.writeTo(out);
            out.flush();
        }
    }

    /**
     * Read the next frame. Only one thread reads.
     */
    ObjectInputStream receive() throws IOException {
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return new ObjectInputStream(new ByteArrayInputStream(frame));
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
