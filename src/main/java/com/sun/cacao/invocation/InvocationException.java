package com.sun.cacao.invocation;

import java.io.Serializable;

/**
 * raised when an invoked command returns a non zero status.
 */
public class InvocationException extends Exception implements Serializable {
    private InvocationStatus[] invocationStatusArray;
    
    /*
     * Constructs a InvocationException with the specified detail message.
     * @param s the detail message
     */
    public InvocationException(String s) {
         // This constructor leaves the status array null, so getInvocationStatusArray() returns
         // null for it.
         super(s);
     }

	public InvocationException(String s, InvocationStatus[] invocationStatuses) {
		super(s);
		setInvocationStatusArray(invocationStatuses);
	}

    public InvocationException(String s, InvocationStatus invocationStatus) {
		// Wraps the one status in a one-element array. InvokeCommand relies on index 0 holding the
		// failing command's status.
		this(s, new InvocationStatus[] {invocationStatus});
	}

	/**
	 * @return the invocation statuses
	 */
	public InvocationStatus[] getInvocationStatusArray() {
		return invocationStatusArray;
	}

	/**
	 * @param invocationStatusArray the invocation statuses to set
	 */
	public void setInvocationStatusArray(InvocationStatus[] invocationStatusArray) {
		this.invocationStatusArray = invocationStatusArray;
	}
    
    private static final long serialVersionUID = -8522767004856362849L;
}
