/*
 * Exception without data; Shell then serves one more command and stops.
 */
package com.sun.cacao.commandstream.shell;

public class LastException
	extends Exception
{

	public LastException()
	{
		super();
	}

}
