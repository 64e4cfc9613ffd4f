/*
 * Shared helpers for the command stream wire format: UTF-8 encoding and decoding, the escape
 * sequences that end a command or the connection, and message lookup in each client's locale.
 * readEncoded reads a line byte by byte so the rest of the stream stays unread for the command.
 * The locale set by setClientLocale lives in a ThreadLocal and is read by getMessage on the same
 * thread.
 */
package com.sun.cacao.commandstream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Encoding, protocol sequences and localized messages of the command stream.
 */
public class CommandStreamUtils {

    /**
     * The encoding of everything on the wire.
     */
    private static final String ENCODING = "UTF-8";

    private static final String BUNDLE_NAME =
        "com.sun.cacao.commandstream.resources.CommandStream";

    /**
     * The locale a client chose with com.sun.cacao:setlocale. Each client has its own thread, so
     * the locale is kept per thread; unset means the JVM default.
     */
    private static ThreadLocal clientLocale = new ThreadLocal();

    public static String getDefaultEncoding() {
        return ENCODING;
    }

    /**
     * Reads one byte at a time, so nothing after the terminator is consumed: the same stream then
     * serves as the command's standard input.
     *
     * @return the decoded text without the terminator, or null if the stream ended before any
     *         byte; a stream ending after some bytes gives what was read
     */
    public static String readEncoded(InputStream in, char term) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean readSome = false;
        int b;
        // Each byte, 0 to 255, is compared with term as a number, so only a terminator below 256
        // can match. Decoding happens once at the end, so a multi-byte character is always decoded
        // whole.
        while ((b = in.read()) != -1) {
            readSome = true;
            if (b == term) {
                break;
            }
            bytes.write(b);
        }
        // Separates an empty line, which gives "", from end of stream at the start, which gives
        // null: for input "\n" the terminator alone sets readSome.
        if (!readSome) {
            return null;
        }
        return bytes.toString(ENCODING);
    }

    /**
     * Writes the text encoded, as is: protocol escaping is the job of the output streams.
     */
    public static void writeEncoded(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(ENCODING));
    }

    /**
     * @return the sequence that ends a command and carries its exit code, for example "~?0\n"
     */
    public static String buildExitSequence(int code) {
        // The leading "" makes the chars join as text instead of adding as numbers; code 3 gives
        // the escape, the exit marker, "3" and a newline.
        return "" + CommandStreamAdaptor.ESCAPE + CommandStreamAdaptor.START_OF_EXIT_CODE
            + code + "\n";
    }

    /**
     * @return the sequence the server sends when it ends the connection, "~#"
     */
    public static String buildEndSequence() {
        return "" + CommandStreamAdaptor.ESCAPE + CommandStreamAdaptor.END_OF_CONNECTION;
    }

    /**
     * Always throws; the Shell takes an InterruptedIOException as the adaptor stopping.
     */
    public static void throwInterruptedException() throws InterruptedIOException {
        throw new InterruptedIOException("command stream adaptor stopping");
    }

    /**
     * Sets the locale of the messages for the client served by the current thread.
     */
    public static void setClientLocale(Locale locale) {
        clientLocale.set(locale);
    }

    /**
     * @return the message of the key in the client's locale, its {n} replaced by the args
     */
    public static String getMessage(String key, Object... args) {
        Locale locale = (Locale) clientLocale.get();
        // When this thread has no locale set, each call falls back to the JVM default.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
        } catch (MissingResourceException e) {
            // A missing bundle or key never throws; the key and arguments come back as plain text,
            // so key "x" with args 1 and 2 gives "Missing message for x 1 2".
            StringBuffer msg = new StringBuffer("Missing message for " + key);
            for (int i = 0; i < args.length; i++) {
                msg.append(' ').append(args[i]);
            }
            return msg.toString();
        }
        try {
            // A pattern that MessageFormat cannot parse is returned unformatted instead of
            // failing.
            return new MessageFormat(pattern, locale).format(args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }
}
