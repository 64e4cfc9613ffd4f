package com.sun.cacao.invocation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * InvokeCommand class provides methods to execute a command in separate process.
 * The method execute(argv, envp) will execute the command
 * argv[0] and the arguments argv[1...n], such that each entry in 
 * the envp are of the form tag=value.
 */
public class InvokeCommand 
{
    private final static Logger logger =
	Logger.getLogger("com.sun.cacao.invocation");

    /**
     * execute a list of commands given on the command array, 
     * the execution is stopped as soon as execution fails, 
     * results are returned on an array. on failure the exception
     * holds the results up to and including the offending command.
     */
    public static InvocationStatus[] execute(
                String[][] commandArray, 
                String[] envp) throws InvocationException
    {
        // One slot per command. An empty commandArray runs nothing and returns an empty array.
        InvocationStatus[] results = new InvocationStatus[commandArray.length];
       
        for (int index=0; index<commandArray.length; index++) {
            try {
                results[index] = execute(commandArray[index], envp);
            } catch(InvocationException ex) {
                // The single-command execute always attaches exactly one status, so index 0 is the
                // failing command's status.
                results[index] = ex.getInvocationStatusArray()[0];
                // Trims the array so the exception holds only the statuses up to and including the
                // failure. A failure at index 2 leaves three entries, and later commands never
                // run.
                InvocationStatus[] newResults = new InvocationStatus[index+1];
                System.arraycopy(results, 0, newResults, 0, index+1);
                ex.setInvocationStatusArray(newResults);
                throw(ex);
            }
        }
        

        return results;
    }

    /**
     * execute the command given on argv, the first of which is the
     * command, followed by its arguments. no stdin is sent.
     *
     * @return the process invocation status
     */
    public static InvocationStatus execute(String[] argv, String[] envp)
	throws InvocationException
    {
	return execute(argv, envp, null);
    }

    /**
     * execute the command given on argv, the first of which is the
     * command, followed by its arguments. returns the InvocationStatus
     * object with the exit status, stdin, stdout, and stderr strings
     * returned. if stdin is nonnull, the stdin stream is sent with the
     * given string.
     *
     * @exception InvocationException thrown if exit status is nonzero
     * or if the process cannot be spawned.
     */
    public static InvocationStatus execute(final String[] argv, 
					      String[] envp, 
					      String stdin) 
	throws InvocationException
    {
	InvocationStatus commandStatus = new InvocationStatus();
	commandStatus.setStdin(stdin);
	commandStatus.setArgv(argv);
	commandStatus.setEnvp(envp);

	UserProcess process = null;

	try {
	    // A missing subject or non-unique credentials raise SecurityException here, which is not
	    // caught and reaches the caller unwrapped.
	    process = new UserProcess(argv, envp);
	} catch (IOException e) {
	    // this exception can be raised because the process cannot be execed properly.
	    // in this case we throw an exception so that the caller will get it. 
	    throw new InvocationException(e.toString(), commandStatus);
	}

	/* if an IOException occurs while talking to the process,
	* it is not raised; the exit status decides the outcome.
	*/
        
	try {
            // Each gobbler starts in its constructor and drains stderr or stdout while stdin is
            // written and while waiting, so the child cannot stall on a full output pipe.
            StreamGobbler eGobbler =
		new StreamGobbler(process.getErrorStream());
            StreamGobbler oGobbler =
		new StreamGobbler(process.getInputStream());
            
	    // We check if the stdin field is non null.
	    // If it is is null then it means we do not want to provide any input.
	    // We do not do anything and close the stream.
	    // Otherwise we will provide this input.
	    
	    if (stdin != null) {
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
		bw.write(stdin, 0, stdin.length());
		bw.flush();
		process.getOutputStream().flush();
		bw.close();
	    }

	    // Always closed, even when no stdin was given, so the child sees end of input instead of
	    // waiting for more. The credentials were already written to this stream by UserProcess.
	    process.getOutputStream().close();
            
	    try {
		process.waitFor();
                
		// Joined after waitFor so both results are complete before they are read.
		eGobbler.join();
		oGobbler.join();
	    } catch (InterruptedException e) {
		// The process may still run, so it has no exit status: the interrupt is kept and the
		// call fails.
		logger.log(Level.FINE, "Interrupted process", e);
		Thread.currentThread().interrupt();
		throw new InvocationException("Interrupted process", commandStatus);
	    }
             
            commandStatus.setStdout(oGobbler.getResult());
            commandStatus.setStderr(eGobbler.getResult());
        } catch (IOException ex) {
            ex.printStackTrace();
	}
        
	// Set before the check so the thrown exception carries the exit status.
	commandStatus.setExitValue(process.exitValue());

	if (process.exitValue() != InvocationStatus.SUCCESS) { 
	    if (logger.isLoggable(Level.FINE))
		logger.finer("Command execution returned " +
			     commandStatus.getExitValue());
	    throw new InvocationException("Non-zero exit status", commandStatus);
	}
        
	return commandStatus;
    }

    public static void main(String[] argv)
    {
	try {
	    InvocationStatus cs = execute(argv, null);
	    System.out.println(cs.toString());
	    // Exits with the command's status on success. Any exception falls through to exit -1.
	    System.exit(cs.getExitValue());
	} catch (Exception e) {
	    System.err.println("Caught exception " +e.getMessage());
	    e.printStackTrace();
	}
	System.exit(-1);
    }
}
