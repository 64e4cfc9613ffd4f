package com.sun.cacao.commandstream.shell;

import com.sun.cacao.commandstream.CommandStreamUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandLineParser {

	private static Logger logger = Logger
			.getLogger("com.sun.cacao.commandstream.shell");

	private String cmdLine = null;

	public CommandLineParser(String cmdLine) {
		this.cmdLine = cmdLine;
	}

	public CommandLine parse() throws Exception {
		String domain = null;
		String name = null;
		String arguments = null;
		int index = 0;

		try {
			char[] cmdCharList = cmdLine.toCharArray();
			int l = cmdCharList.length;
			while (index < l
					&& " \n\u000B\f\r\t".indexOf(String
							.valueOf(cmdCharList[index])) != -1) {
				index++;
			}
			int indexStart = index;
			while (index < l && cmdCharList[index] != ':') {
				index++;
			}
			domain = cmdLine.substring(indexStart, index);
			index++;
			indexStart = index;
			while (index < l
					&& " \n\u000B\f\r\t".indexOf(String
							.valueOf(cmdCharList[index])) == -1) {
				index++;
			}
			name = cmdLine.substring(indexStart, index);

			while (index < l
					&& " \n\u000B\f\r\t".indexOf(String
							.valueOf(cmdCharList[index])) != -1) {
				index++;
			}
			if (index < l) {
				arguments = cmdLine.substring(index);
			} else {
				arguments = "";
			}
			if (domain.length() == 0 || name.length() == 0) {
				throw new Exception(CommandStreamUtils.getMessage(
						"command.line.invalid", cmdLine));
			}
		} catch (Exception e) {
			logger.log(Level.FINER, "invalid command received : " + cmdLine);
			throw new Exception(CommandStreamUtils.getMessage(
					"command.line.invalid", cmdLine));
		}

		return new CommandLine(domain, name, arguments);
	}

}
