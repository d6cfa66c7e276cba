/*
 * Drives NineTool.main end to end: each test writes a PNG into a temporary folder, runs a copy or
 * png command, reads the result back with ImageIO and compares its size and parsed border string.
 * ninePatch is the shared source image, which NinePatchUtilitiesTest also uses. The last test
 * checks the args4j option handlers directly through a small argument bean.
 */
package nl.qbusict.ninetool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

/**
 * Runs each job through {@link NineTool#main} on small images made in a temporary folder.
 */
public class NineToolTest {

	/**
	 * Fully opaque ARGB values: BLACK draws border marks and RED fills content.
	 */
	static final int BLACK = 0xFF000000;
	static final int RED = 0xFFFF0000;

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so fixed names such
	 * as out.9.png never clash between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A 6x5 nine patch around 4x3 red pixels: stretch marks at top x 2-3 and left y 2, content
	 * marks along the whole bottom and right.
	 */
	static BufferedImage ninePatch() {
		BufferedImage image = new BufferedImage(6, 5, BufferedImage.TYPE_INT_ARGB);
		for (int x = 1; x <= 4; x++) {
			for (int y = 1; y <= 3; y++)
				image.setRGB(x, y, RED);
			// Row 4 is the bottom border, and marking x 1-4 makes cx span the whole content width.
			image.setRGB(x, 4, BLACK);
		}
		for (int y = 1; y <= 3; y++)
			image.setRGB(5, y, BLACK);
		image.setRGB(2, 0, BLACK);
		image.setRGB(3, 0, BLACK);
		image.setRGB(0, 2, BLACK);
		return image;
	}

	private File write(File dir, String name, BufferedImage image) throws IOException {
		File file = new File(dir, name);
		ImageIO.write(image, "png", file);
		return file;
	}

	private static void assertSize(int width, int height, BufferedImage image) {
		assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
	}

	private static String border(BufferedImage image) {
		// The patch's toString serves as a comparable summary of all four sides.
		return NinePatchUtilities.parse(image).toString();
	}

	/**
	 * Runs copy from a fresh src.9.png with the given destination and options, then reads
	 * out.9.png from the folder root, so each caller must end up writing that file.
	 */
	private BufferedImage copy(String... args) throws Exception {
		File src = write(tmp.getRoot(), "src.9.png", ninePatch());
		String[] command = new String[args.length + 2];
		command[0] = "copy";
		command[1] = src.getPath();
		System.arraycopy(args, 0, command, 2, args.length);
		NineTool.main(command);
		return ImageIO.read(new File(tmp.getRoot(), "out.9.png"));
	}

	@Test
	public void copyToNewNinePatchKeepsSizeAndBorder() throws Exception {
		BufferedImage result = copy(new File(tmp.getRoot(), "out.9.png").getPath());
		assertSize(6, 5, result);
		assertEquals(border(ninePatch()), border(result));
	}

	@Test
	public void copyScalesByGivenDpi() throws Exception {
		BufferedImage result = copy(new File(tmp.getRoot(), "out.9.png").getPath(), "-s", "mdpi", "-t", "xxhdpi");
		// Going from mdpi to xxhdpi is a factor of 3: the 4x3 content becomes 12x9, plus one
		// border pixel per side. Stretch x 2-3 is content 1-2, which scales to 3-8 and so border
		// 4-9.
		assertSize(3 * 4 + 2, 3 * 3 + 2, result);
		assertEquals("sx [4 - 9], sy [4 - 6], cx [1 - 12], cy [1 - 9]", border(result));
	}

	@Test
	public void copyIntoDensityFolderKeepsNameAndScales() throws Exception {
		// No density options are given, so the test expects both the factor 2 and the kept file
		// name to come from the drawable-mdpi and drawable-xhdpi folders.
		File src = write(tmp.newFolder("drawable-mdpi"), "button.9.png", ninePatch());
		File destDir = tmp.newFolder("drawable-xhdpi");
		NineTool.main(new String[] {"copy", src.getPath(), destDir.getPath()});
		BufferedImage result = ImageIO.read(new File(destDir, "button.9.png"));
		assertSize(2 * 4 + 2, 2 * 3 + 2, result);
		assertFalse(NinePatchUtilities.parse(result).isEmpty());
	}

	@Test
	public void copyOntoExistingImages() throws Exception {
		File plain = write(tmp.getRoot(), "out.png", NinePatchUtilities.crop(ninePatch()));
		// Copying onto a plain out.png adds the border and replaces that file with out.9.png,
		// which copy then reads.
		BufferedImage patched = copy(plain.getPath());
		assertFalse(plain.exists());
		assertSize(6, 5, patched);
		assertEquals(border(ninePatch()), border(patched));

		BufferedImage oldBorder = new BufferedImage(6, 5, BufferedImage.TYPE_INT_ARGB);
		oldBorder.setRGB(1, 0, BLACK);
		File existing = write(tmp.getRoot(), "out.9.png", oldBorder);
		// The old mark at (1, 0) must not survive; the result carries only the source's border.
		BufferedImage overwritten = copy(existing.getPath());
		assertSize(6, 5, overwritten);
		assertEquals(border(ninePatch()), border(overwritten));
	}

	@Test
	public void pngStripsBorderAndRemovesNinePatch() throws Exception {
		File ninePatch = write(tmp.getRoot(), "button.9.png", ninePatch());
		NineTool.main(new String[] {"png", ninePatch.getPath()});
		assertFalse(ninePatch.exists());
		BufferedImage result = ImageIO.read(new File(tmp.getRoot(), "button.png"));
		assertSize(4, 3, result);
		assertEquals(RED, result.getRGB(0, 0));
		assertEquals(RED, result.getRGB(3, 2));
	}

	@Test
	public void unknownCommandPrintsUsage() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Captures stderr, and the finally restores it even if main throws, so later output is not
		// lost.
		System.setErr(new PrintStream(err, true));
		try {
			NineTool.main(new String[] {"resize", "button.9.png"});
		} finally {
			System.setErr(stderr);
		}
		assertTrue(err.toString().startsWith("Usage: <command> [options]"));
	}

	/**
	 * Binds two positional arguments to the handlers under test: a nine patch first, then a PNG.
	 */
	private static class Files {
		@Argument(index = 0, handler = NinePatchFileOptionHandler.class)
		File ninePatch;

		@Argument(index = 1, handler = RequiredPngFileOptionHandler.class)
		File png;
	}

	private static String parseError(File ninePatch, File png) {
		try {
			// Returns null when both handlers accept their files; otherwise returns the parser's
			// error message.
			new CmdLineParser(new Files()).parseArgument(ninePatch.getPath(), png.getPath());
			return null;
		} catch (CmdLineException ex) {
			return ex.getMessage();
		}
	}

	@Test
	public void optionHandlersCheckSuffixAndExistence() throws Exception {
		// Empty files are enough, because the expected messages concern only the name suffix and
		// whether the file exists.
		File ninePatch = tmp.newFile("a.9.png");
		File png = tmp.newFile("b.png");
		File upperCase = tmp.newFile("c.PNG");
		assertNull(parseError(ninePatch, png));
		assertEquals(png + " should be a nine patch (.9.png) file.", parseError(png, png));
		assertEquals(ninePatch + "x.9.png does not exist.", parseError(new File(ninePatch + "x.9.png"), png));
		// The .png suffix check is case sensitive, so c.PNG is rejected even though the file
		// exists.
		assertEquals(upperCase + " should end in .png", parseError(ninePatch, upperCase));
		assertEquals(png + "x.png does not exist.", parseError(ninePatch, new File(png + "x.png")));
	}
}
