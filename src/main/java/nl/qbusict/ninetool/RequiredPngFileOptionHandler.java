/*
 * Validates a command-line argument for args4j: it must end in .png, case-sensitive, and name an
 * existing path, else a CmdLineException carrying the reason is thrown.
 */
package nl.qbusict.ninetool;

import java.io.File;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;

/**
 * Option handler to check that the command line option is an 
 * existing png file. 
 * 
 *
 */
public class RequiredPngFileOptionHandler extends OneArgumentOptionHandler<File> {

	private static final String PNG_SUFFIX = ".png";

	public RequiredPngFileOptionHandler(CmdLineParser parser,
			OptionDef option, Setter<? super File> setter) {
		super(parser, option, setter);
	}

	@Override
	protected File parse(String argument) throws NumberFormatException,
			CmdLineException {
		// A name ending in .9.png also passes, since it ends in .png.
		if (!argument.endsWith(PNG_SUFFIX))
			throw new CmdLineException(owner, argument + " should end in " + PNG_SUFFIX);

		File file = new File(argument);
		// Only existence is checked, so a directory whose name ends in .png also passes.
		if (!file.exists())
			throw new CmdLineException(owner, argument +  " does not exist.");

		return file;
	}

}
