/*
 * Checks that parse reads black border marks into sx, sy, cx and cy regions, that crop strips the
 * one-pixel border, and that apply writes a parsed patch back, either into a new image or in
 * place, at several scales.
 */
package nl.qbusict.ninetool;

import static nl.qbusict.ninetool.NineToolTest.BLACK;
import static nl.qbusict.ninetool.NineToolTest.RED;
import static nl.qbusict.ninetool.NineToolTest.ninePatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

public class NinePatchUtilitiesTest {

	@Test
	public void parseFindsRegionsPerSide() {
		BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB);
		// A fully transparent image has no marks, so the parsed patch is empty.
		assertTrue(NinePatchUtilities.parse(image).isEmpty());

		image.setRGB(1, 0, BLACK);
		image.setRGB(2, 0, BLACK);
		image.setRGB(4, 0, BLACK);
		image.setRGB(5, 0, BLACK);
		image.setRGB(3, 4, BLACK);
		// The expected string shows that this red pixel beside the black one on the bottom row
		// leaves cx empty, while the pixel at (6, 1) in the right column gives cy.
		image.setRGB(4, 4, RED);
		image.setRGB(6, 1, BLACK);
		NinePatchUtilities.NinePatch patch = NinePatchUtilities.parse(image);
		assertEquals("sx [1 - 2, 4 - 5], sy [], cx [], cy [1 - 1]", patch.toString());
		assertFalse(patch.isEmpty());
	}

	@Test
	public void cropAndApplyChangeTheBorderOnly() {
		BufferedImage content = NinePatchUtilities.crop(ninePatch());
		assertEquals(4, content.getWidth());
		assertEquals(3, content.getHeight());
		assertEquals(RED, content.getRGB(0, 0));

		NinePatchUtilities.NinePatch patch = NinePatchUtilities.parse(ninePatch());
		// With false, the border is added around the content, so the result is 6x5 and content
		// pixel (0, 0) moves to (1, 1).
		BufferedImage bordered = NinePatchUtilities.apply(content, patch, false);
		assertNotSame(content, bordered);
		assertEquals(patch.toString(), NinePatchUtilities.parse(bordered).toString());
		assertEquals(RED, bordered.getRGB(1, 1));

		BufferedImage existing = new BufferedImage(6, 5, BufferedImage.TYPE_INT_ARGB);
		existing.setRGB(1, 0, BLACK);
		// With true, the image is taken as already bordered and its border is replaced, so the old
		// mark at (1, 0) is gone when parsed.
		assertSame(existing, NinePatchUtilities.apply(existing, patch, true));
		assertEquals(patch.toString(), NinePatchUtilities.parse(existing).toString());

		patch.setScale(2);
		BufferedImage scaled = NinePatchUtilities.apply(new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB), patch, false);
		// Border x 2-3 is content 1-2, which doubles to content 2-5 and so border 3-6; cx 1-4
		// likewise becomes 1-8 across the 8-pixel content.
		assertEquals("sx [3 - 6], sy [3 - 4], cx [1 - 8], cy [1 - 6]", NinePatchUtilities.parse(scaled).toString());

		NinePatchUtilities.NinePatch half = new NinePatchUtilities.NinePatch(
				Arrays.asList(new NinePatchUtilities.Region(3, 3)), Arrays.asList(new NinePatchUtilities.Region(1, 1)),
				Arrays.asList(new NinePatchUtilities.Region(1, 4)), Arrays.asList(new NinePatchUtilities.Region(1, 2)));
		half.setScale(0.5f);
		BufferedImage halved = NinePatchUtilities.apply(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), half, false);
		// At half scale, the expected string keeps single-pixel regions one pixel wide instead of
		// dropping them.
		assertEquals("sx [2 - 2], sy [1 - 1], cx [1 - 2], cy [1 - 1]", NinePatchUtilities.parse(halved).toString());
	}
}
