/*
 * Drains one input stream on its own thread into a string, so both output streams of a process can
 * be read at once; the caller must join the thread before reading the result.
 */
package com.sun.cacao.invocation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StreamGobbler extends Thread
{
    private final static Logger logger =
	Logger.getLogger("com.sun.cacao.invocation");

    String result = null;
    InputStream stream = null;

    public StreamGobbler(InputStream stream)
    {
        this.stream = stream;
        // Reading starts as soon as the object is built, before the caller writes stdin or waits
        // for the process.
        this.start();
    }
    
    public void run() 
    {
	char[] buf = new char[1024];
	StringWriter sw = new StringWriter();
	
	try {
	    BufferedReader rd = 
		new BufferedReader(new InputStreamReader(stream));
	    
	    while(true) {
		int len = rd.read(buf);

		if (len == -1)
		    break;
		else
		    sw.write(buf, 0, len);
	    }
	} catch (Exception e) {
	    logger.log(Level.FINE, "Caught exception ", e);
        } finally {
	    // Set in finally, so text read before an error is kept; getResult returns null until this
	    // runs.
	    result = sw.toString();
	}
    }

    public String getResult() {
	return result;
    }
}
