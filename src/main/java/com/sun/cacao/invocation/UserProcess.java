package com.sun.cacao.invocation;

import com.sun.cacao.agent.auth.CacaoCallbackHandler;
import com.sun.cacao.agent.auth.Credential;
import com.sun.cacao.agent.auth.Mechanism;
import com.sun.cacao.container.Container;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * A process spawned through the suexec helper. The current
 * Subject must hold exactly one public and one private Credential;
 * their values are written to the stdin of the spawned process.
 */

public class UserProcess extends Process
{
    private final static Logger logger = Logger.getLogger("com.sun.cacao.invocation");
    private Process underlyingProcess = null;

public UserProcess(final String[] cmdarray, final String[] envp) 
	throws IOException 
    {
	if (logger.isLoggable(Level.FINER)) {
	    String str = "";

	    for (int i=0; i<cmdarray.length; ++i) {
                str = str.concat(cmdarray[i]+" ");
	    }

	    logger.finer("spawn process : " + str);
	}

        final AccessControlContext acc = 
	    AccessController.getContext();

        final Subject subject = Subject.getSubject(acc);

	final Set publicCreds;
	final Set privateCreds;
	
	if (subject != null) {
	    publicCreds = subject.getPublicCredentials(Credential.class);
	    privateCreds = subject.getPrivateCredentials(Credential.class);

	    if ( (publicCreds.size() == 1) &&
		 (privateCreds.size() == 1) ) {
		Iterator iterator;

		iterator = publicCreds.iterator();
		final Credential publicCredential =
		    (Credential) iterator.next();
		String publicCredentialValue = publicCredential.getValue();

		iterator = privateCreds.iterator();
		final Credential privateCredential =
		    (Credential) iterator.next();
		String privateCredentialValue = privateCredential.getValue();

		final StringTokenizer st = 
		    new StringTokenizer(publicCredentialValue, "\u0001");
		final String mechanismName = st.nextToken();
		final Mechanism mechanism =
		    (Mechanism)
		    CacaoCallbackHandler.getMechanisms().get(mechanismName);

		if (mechanism.getName().equals("com.sun.cacao.assert")) {
		    // for the assert mechanism the instance name
		    // is appended to the private credential
		    
		    privateCredentialValue += "\u0001";
		    privateCredentialValue += Container.getProperty("cacao.instance.name");
		}

		// we build the command to be executed
		String[] fullCommand = new String[cmdarray.length+1];
		fullCommand[0] = Container.getProperty("suexec.path");
		System.arraycopy(cmdarray, 0, fullCommand, 1, cmdarray.length);
		
		String credentialData = 
		    publicCredentialValue+
		    "\u0001"+
		    privateCredentialValue+
		    "\u0001";

		if (logger.isLoggable(Level.FINER)) {
		    StringBuffer commandLine = new StringBuffer();
		    for (int i=0; i<fullCommand.length; ++i)
			commandLine = commandLine.append(fullCommand[i] + " ");
		    logger.finer("spawn real process : " + commandLine.toString());
		}

		// an empty environment is used if none was given.

		String[] envp2 = null;
		
		if (envp == null)
		    envp2 = new String[0];
		else
		    envp2 = envp;

		underlyingProcess = java.lang.Runtime.getRuntime().exec(fullCommand, envp2);
		// we will now write the credentials to the stdin 
		// stream
		if (credentialData != null) {
		    underlyingProcess.getOutputStream().write(credentialData.getBytes());
		    underlyingProcess.getOutputStream().flush();
		}
	    }
	    else {
		throw new SecurityException("Cannot get unique credentials");
	    }
	}
	else
	    throw new SecurityException("No subject");
    }

    public void destroy()
    {
	underlyingProcess.destroy();
    }
    public int exitValue()
    {
	return underlyingProcess.exitValue();
    }

    public InputStream getErrorStream()
    {
	return underlyingProcess.getErrorStream();
    }

    public InputStream getInputStream()
    {
	return underlyingProcess.getInputStream();
    }

    public OutputStream getOutputStream()
    {
	return underlyingProcess.getOutputStream();
    }

    public int waitFor() throws InterruptedException
    {
	return underlyingProcess.waitFor();
    }
}
