/*
 * Exception that carries an integer exit code; the no-argument form uses zero.
 */
package com.sun.cacao.commandstream.shell;

public class ExitException
	extends Exception
{

	private int  exitCode = 0;

	public ExitException()
	{
		this(0);
	}

	public ExitException(int code)
	{
		super();
		exitCode = code;
	}

	public int getExitCode()
	{
		return exitCode;
	}

}
