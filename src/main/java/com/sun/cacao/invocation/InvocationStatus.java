package com.sun.cacao.invocation;

import java.io.Serializable;

/**
 * This class stores the result of a command invocation. 
 * It stores an integer for the process's exit status and 
 * strings containing the stdin given to the process and
 * whatever the process writes to its stdout and stderr streams.
 *
*/
public class InvocationStatus implements Serializable
{
    public static final int SUCCESS = 0;

    /**
     * Boxed so that a status built with the default constructor reports a null exit value until
     * setExitValue is called.
     */
    private Integer exitValue;
    private String[] argv;
    private String[] envp;
    private String stdin;
    private String stdout;
    private String stderr;
    
    /**
     * default constructor
     */
    public InvocationStatus() {}

    /**
     * constructor
     * @param argv the command and its arguments
     * @param envp the environment of the command
     * @param exitValue the exit value of the command
     * @param stdin the stdin for this command
     * @param stdout the stdout for this command
     * @param stderr the stderr for this command
     */
    public InvocationStatus(String[] argv, String[] envp,
	int exitValue,
	String stdin, String stdout, String stderr) 
    {
	this.argv = argv;
	this.envp = envp;
	this.exitValue = new Integer(exitValue);
	this.stdin = stdin;
	this.stdout = stdout;
	this.stderr = stderr;
    }

    /**
     * @return the exit status
     */
    public Integer getExitValue() { return exitValue; }
    
    /**
     * @return the command/arguments
     */
    public String[] getArgv() { return argv; }
    
    /**
     * @return the environment
     */
    public String[] getEnvp() { return envp; }
    
    /**
     * @return the stdin
     */
    public String getStdin() { return stdin; }
    
    /**
     * @return the stdout
     */
    public String getStdout() { return stdout; }
    
    /**
     * @return the stderr
     */
    public String getStderr() { return stderr; }

    public void setExitValue(int exitValue) { 
	this.exitValue = new Integer(exitValue);
    }

     public void setArgv(String[] argv) {
	 this.argv = argv;
    }

     public void setEnvp(String[] envp) {
	 this.envp = envp;
    }

     public void setStdin(String stdin) {
	 this.stdin = stdin;
     }

     public void setStdout(String stdout) {
	 this.stdout = stdout;
     }
     
     public void setStderr(String stderr) {
	 this.stderr = stderr;
     }

     public String toString() {
	 String[] argv = getArgv();
	 StringBuffer sb = new StringBuffer();
	 
	 // argv must be set before toString is called. With a null argv this loop throws
	 // NullPointerException.
	 for (int i=0; i<argv.length; i++) {
	     if (i != 0)
		 sb.append(" ");
	     sb.append(argv[i]);
	 }

	 // Example: argv {"ls","-l"} with exit 0 gives "Command executed : ls -l" and "Exit Status
	 // : 0". Stdout and stderr each follow on lines between "<" and ">". An unset field prints as
	 // "null".
	 return "Command executed : " +sb.toString() + "\n" +
	     "Exit Status      : " + getExitValue() + "\n" + 
	     "Stdout           :" + "\n" + "<" + "\n" + getStdout() + "\n" + ">" + "\n" +
	     "Stderr           :" + "\n" + "<" + "\n" + getStderr() + "\n" + ">" + "\n";
    }

    private static final long serialVersionUID = -3753447723810207695L;
}
