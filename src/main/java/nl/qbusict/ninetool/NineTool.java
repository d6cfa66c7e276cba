/*
 * Command-line entry point with two commands: copy reads the border markers of a source
 * nine-patch, scales them between densities and writes them onto a destination image, while png
 * strips the 1 px border from a nine-patch and saves a plain png. main parses only the command
 * word, then reparses the remaining tokens with a second parser bound to that command's option
 * class. Density comes from -s/-t or from a density name in a file's parent path, and its ratio
 * scales both a newly created image and the marker regions.
 */
package nl.qbusict.ninetool;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.RestOfArgumentsHandler;

/**
 * CLI tool to manipulate nine patch images. With this program you
 * can extract and apply nine patch information to images.
 * 
 */
public class NineTool {
	
	private static final String NINE_PATCH_SUFFIX = ".9.png";
	
	private enum Operation {
		COPY,
		PNG,	
	}
	
	private enum Dpi {
		LDPI(120.0f),
		MDPI(160.0f),
		TVDPI(213.0f),
		HDPI(240.0f),
		XHDPI(320.0f),
		XXHDPI(480.0f);
		
		private final float dpi;
		
		Dpi(float dpi) {
			this.dpi = dpi;
		}
		
		/**
		 * Ratio of the target density to this one: MDPI to XHDPI gives 320 / 160 = 2.0, and HDPI
		 * to MDPI gives 160 / 240 ≈ 0.667.
		 */
		public float getScalingFactor(Dpi toDpi) {
			return toDpi.getDpi() / dpi;
		}
		
		public float getDpi() {
			return dpi;
		}
		
		/**
		 * patch prints this lower-case form when it reports a guessed density.
		 */
		public String toString() {
			return name().toLowerCase();
		}
	}

	private static class OperationOptions {
		@Option(name="-h", aliases="--help", usage="Print this help")
		public boolean help = false;
		
		public Operation command;
		
		@Argument(index = 0, required=true, metaVar="command", usage="copy, png")
		public void setCommand(String op) {
			// An unknown command word leaves command null, so main falls through to its last usage
			// branch instead of failing the parse.
			try {
				command = Operation.valueOf(op.toUpperCase());
			} catch (IllegalArgumentException ex) {
				command = null;
			}
		}
		
		/**
		 * Collects every token after the command unparsed, so main can bind them to PatchOptions
		 * or UnPatchOptions with a second parser.
		 */
		@Argument(index = 1, multiValued = true, metaVar="options", required=true, handler = RestOfArgumentsHandler.class)
		public List<String> args = new ArrayList<String>();
	};

	private static class PatchOptions {
		/**
		 * The handler requires a name ending in .9.png that exists, otherwise main prints the copy
		 * usage and exits with status 1.
		 */
		@Argument(index = 0, required = true, metaVar = "source", usage = "file.9.png", 
			handler = NinePatchFileOptionHandler.class)
		public File srcFile;
	
		@Argument(index = 1, required = true, metaVar = "destination", usage = "file.png or file.9.png")
		public File destFile;
		
		@Option(name = "-s", metaVar = "dpi", usage = "dpi of the source file, ldpi, mdpi, ..., xxhdpi")
		public Dpi srcDpi;
		
		@Option(name = "-t", metaVar = "dpi", usage = "dpi of the destination file, ldpi, mdpi, ..., xxhdpi")
		public Dpi dstDpi;
	}

	private static class UnPatchOptions {
		@Argument(index=0, handler=NinePatchFileOptionHandler.class, metaVar="file", usage="ninepatch.9.png")
		public File file;
	}


	public static void main(String[] args) throws IOException, CmdLineException {
		OperationOptions opts = new OperationOptions();
		
		CmdLineParser parser = new CmdLineParser(opts);
		try {
			// printMainUsage exits with status 1, so the dispatch below runs only after a
			// successful parse.
			parser.parseArgument(args);
		} catch (CmdLineException ex) {
			printMainUsage(parser);
		}
		
		if (opts.command == Operation.COPY) {
			PatchOptions patchOpts = new PatchOptions();
			parser = new CmdLineParser(patchOpts);
			
			try {
				parser.parseArgument(opts.args);
				patch(patchOpts);
			} catch (CmdLineException ex) {
				System.err.println(ex.getMessage());
				System.err.println();
				System.err.println("Usage: patch <source> <destination> [options]");
				parser.printUsage(System.err);
				System.exit(1);
			}
		} else if (opts.command == Operation.PNG) {
			UnPatchOptions unpatchOpts = new UnPatchOptions();
			parser = new CmdLineParser(unpatchOpts);
			try {
				parser.parseArgument(opts.args);
				png(unpatchOpts);
			} catch (CmdLineException ex) {
				System.err.println(ex.getMessage());
				System.err.println();
				System.err.println("Usage: png < file>");
				parser.printUsage(System.err);
				System.exit(1);
			}
		} else  {
			// Reached for an unrecognised command; this path prints usage and returns without a
			// non-zero exit status.
			System.err.println("Usage: <command> [options]");
			parser.printUsage(System.err);
		}
	}

	private static void printMainUsage(CmdLineParser parser) {
		System.err.println("Usage: command [options]");
		parser.printUsage(System.err);
		System.exit(1);
	}

	private static void png(UnPatchOptions opts) throws IOException {
		BufferedImage srcImage = ImageIO.read(opts.file);
		
		BufferedImage result = NinePatchUtilities.crop(srcImage);
		
		// The handler guarantees the .9.png suffix, so cutting it maps icon.9.png to icon.png in
		// the same directory.
		String path = opts.file.getAbsolutePath();
		File destFile = new File(path.substring(0, path.length() - NINE_PATCH_SUFFIX.length()) + ".png");
		ImageIO.write(result, "png", destFile);
		
		// Deletion comes after the write, so the nine-patch goes only once the plain image was
		// written without an exception.
		opts.file.delete();
	}

	private static void patch(PatchOptions opts) throws IOException {
		boolean createdNewFile = false;

		File destFile = opts.destFile;
		// A directory destination takes the source name, e.g. res/drawable-mdpi/btn.9.png copied
		// to res/drawable-xhdpi becomes res/drawable-xhdpi/btn.9.png.
		if (destFile.isDirectory()) {
			destFile = new File(destFile, opts.srcFile.getName());
		}

		if (opts.srcFile.equals(destFile)) {
			System.err.println("source file must be different from destination file");
			System.exit(1);
		}
		
		// The destination suffix decides whether apply overwrites the image's own border or adds a
		// new 1 px border around it.
		boolean isNinepatch = destFile.getAbsolutePath().toLowerCase().endsWith(NINE_PATCH_SUFFIX);
		
		// An explicit -s or -t wins; only a missing one is guessed from the path.
		if (opts.srcDpi == null) {
			opts.srcDpi = guessDpiBasedOnFile(opts.srcFile);
			if (opts.srcDpi != null) {
				System.out.println("Source dpi is " + opts.srcDpi.toString());
			}
		}
		if (opts.dstDpi == null) {
			opts.dstDpi = guessDpiBasedOnFile(destFile);
			if (opts.dstDpi != null) {
				System.out.println("Destination dpi is " + opts.dstDpi.toString());
			}
		}
		
		float scale = 1;
		// Equal densities, including both unknown, keep scale 1; exactly one unknown stops the
		// program; otherwise mdpi to xhdpi gives scale 2.
		if (opts.srcDpi == opts.dstDpi) {
			scale = 1;
		} else if (opts.srcDpi == null && opts.dstDpi != null) {
			System.err.println("Please specify the dpi of the source file " + opts.srcFile.getName());
			System.exit(1);
		} else if (opts.srcDpi != null && opts.dstDpi == null) {
			System.err.println("Please specify the dpi of the destination file " + opts.destFile.getName());
			System.exit(1);
		} else {
			scale = opts.srcDpi.getScalingFactor(opts.dstDpi);
		}
		
		BufferedImage srcImage = ImageIO.read(opts.srcFile);
		BufferedImage dstImage;
		if (destFile.exists()){
			dstImage = ImageIO.read(destFile);
		} else {
			createdNewFile = true;
			// A new image is the source without its border, so it has no border yet and apply must
			// add one whatever the destination suffix.
			isNinepatch = false;
			dstImage = NinePatchUtilities.crop(srcImage); // crop image before of target since source image includes the nine patch information at the borders
			// The cast truncates: a 47 px wide body at scale 0.667 asks for 31 px.
			dstImage = Scalr.resize(dstImage, (int)(dstImage.getWidth() * scale), (int)(dstImage.getHeight() * scale));
		}
		
		// Markers are read from the unscaled source; setScale maps their indices to the
		// destination size when apply draws them.
		NinePatchUtilities.NinePatch patch = NinePatchUtilities.parse(srcImage);
		if (patch.isEmpty()) {
			System.err.println("Source file does not have nine patch information.");
			System.exit(1);
		}
		
		patch.setScale(scale);
		BufferedImage result = NinePatchUtilities.apply(dstImage, patch, isNinepatch);
		
		File deleteOld = null;
		// An existing plain png gains a border, so its last four characters are replaced, icon.png
		// becoming icon.9.png, and the old file is deleted after the write; a newly created file
		// keeps the name given.
		if (!isNinepatch && !createdNewFile) {
			deleteOld = destFile;
			String path = destFile.getAbsolutePath();
			destFile = new File(path.substring(0, path.length() - 4) + NINE_PATCH_SUFFIX);
		}
		
		ImageIO.write(result, "png", destFile);
		
		if (deleteOld != null)
			deleteOld.delete();
	}

	/**
	 * Searches the whole absolute parent path, so any ancestor directory can supply the density; a
	 * path with no parent gives null.
	 */
	private static Dpi guessDpiBasedOnFile(File path) {
		File absoluteFile = path.getAbsoluteFile();
		String parent = absoluteFile.getParent();
		if (parent == null)
			return null;

		// Longer names come first because xhdpi and hdpi are substrings of xxhdpi, so a
		// drawable-xxhdpi folder would otherwise match a shorter name.
		final Dpi[] dpis = {Dpi.XXHDPI, Dpi.XHDPI, Dpi.HDPI, Dpi.TVDPI, Dpi.MDPI, Dpi.LDPI};
		for (Dpi dpi : dpis) {
			if (parent.contains(dpi.name().toLowerCase()))
				return dpi;
		}
		
		return null;
	}
		
}
