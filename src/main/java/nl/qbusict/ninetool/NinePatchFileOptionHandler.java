package nl.qbusict.ninetool;

import java.io.File;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;

/**
 * Converter command line options,
 * inspects whether the option is correct and returns a file if
 * the option describes a nine patch image.
 *
 */
public class NinePatchFileOptionHandler extends OneArgumentOptionHandler<File> {

	private static final String NINE_PATCH_SUFFIX = ".9.png";

	public NinePatchFileOptionHandler(CmdLineParser parser, OptionDef option, Setter<? super File> setter) {
		super(parser, option, setter);
	}

	@Override
	protected File parse(String argument) throws NumberFormatException, CmdLineException {
		// The suffix test is case-sensitive and runs before the existence check, so a path ending
		// in ".PNG" or ".9.PNG" is rejected with this message even if the file exists.
		if (!argument.endsWith(NINE_PATCH_SUFFIX))
			throw new CmdLineException(owner, argument +  " should be a nine patch (.9.png) file.");

		File file = new File(argument);
		if (!file.exists())
			throw new CmdLineException(owner, argument +  " does not exist.");

		return file;
	}

	@Override
	public String getDefaultMetaVariable() {
		// Placeholder shown for this argument in the usage text.
		return "image.9.png";
	}

}
