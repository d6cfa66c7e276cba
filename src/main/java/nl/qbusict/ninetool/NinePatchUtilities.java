package nl.qbusict.ninetool;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Utility class with functions to deal with nine patch images.
 *
 */
public class NinePatchUtilities {
	
	/**
	 * Region indicates a part of a nine patch file.
	 *
	 */
	public static class Region {
		public final int regionStart;
		public final int regionEnd;
		/**
		 * The default of 1.0 maps region indices one to one onto pixel indices.
		 */
		private float scale = 1.0f;
		
		public Region(int regionStart, int regionEnd) {
			this.regionStart = regionStart;
			this.regionEnd = regionEnd;
		}
		
		public void getPixels(int[] pixels) {
			// Indices 1 and up are content pixels behind the 1 px border, so the region covers
			// content from regionStart - 1 up to regionEnd, scaled and shifted back by 1. The
			// start is truncated and the end compared as a float; at least one index is written.
			// For example, region 3 - 5 at scale 1.5 marks indices 4 through 7. The pixels array
			// must reach the last index.
			int start = (int)((regionStart - 1) * scale) + 1;
			for (int i = start; i <= Math.max(regionEnd * scale, start); i++)
				pixels[i] = 0xFF000000; // opaque black
		}
		
		public void setScale(float scale) {
			this.scale = scale;
		}
		
		public float getScale() {
			return scale;
		}
		
		public String toString() {
			return regionStart + " - " + regionEnd;
		}
	}
	
	/**
	 * NinePatch is a wrapper around the 4 parts of the nine patch border information.
	 *
	 */
	public static class NinePatch {
		public final List<Region> stretchableX;
		public final List<Region> stretchableY;
		public final List<Region> contentX;
		public final List<Region> contentY;
		
		public NinePatch(List<Region> stretchableX, List<Region> stretchableY, List<Region> contentX, List<Region> contentY) {
			this.stretchableX = stretchableX;
			this.stretchableY = stretchableY;
			this.contentX = contentX;
			this.contentY = contentY;
		}

		/**
		 * Returns true if and only if the nine patch information does not contain any regions.
		 * 
		 * @return true if and only if this NinePatch contain no regions.
		 */
		public boolean isEmpty() {
			// A single non-empty side is enough to make the patch non-empty.
			return stretchableX.isEmpty() && stretchableY.isEmpty() && 
				contentX.isEmpty() && contentY.isEmpty();
		}
		
		public String toString() {
			return "sx " + stretchableX + ", sy " + stretchableY + ", cx " + contentX +", cy " + contentY;
		}
		
		/**
		 * This sets one shared scale on every region; the stored start and end values never
		 * change.
		 */
		public void setScale(float scale) {
			setRegionScale(stretchableX, scale);
			setRegionScale(stretchableY, scale);
			setRegionScale(contentX, scale);
			setRegionScale(contentY, scale);
		}

		private void setRegionScale(List<Region> regions, float scale) {
			for (Region region : regions)
				region.setScale(scale);
		}
	}

	/**
	 * Find the nine patch information in the specified image. 
	 * 
	 * @param image the image to inspect
	 * @return A {@link NinePatch} containing the found information.
	 */
	public static NinePatch parse(BufferedImage image) {
		// Top and bottom reuse one array, and so do left and right. This works because getRegion
		// keeps only Region objects and no reference to the array.
		final int[] pixelsX = new int[image.getWidth()];
		final int[] pixelsY = new int[image.getHeight()];
		
		List<Region> stretchableX = new ArrayList<Region>();
		List<Region> contentX = new ArrayList<Region>();
		List<Region> stretchableY = new ArrayList<Region>();
		List<Region> contentY = new ArrayList<Region>();
		
		// Get nine patch information from the image.
		// Top, horizontal; stretch areas where the border is black
		image.getRGB(0, 0, pixelsX.length, 1, pixelsX, 0, pixelsX.length);		
		stretchableX = getRegion(pixelsX);

		// Bottom, horizontal; content area where the border is black
		image.getRGB(0, image.getHeight() - 1, pixelsX.length, 1, pixelsX, 0, pixelsX.length);
		contentX = getRegion(pixelsX);
				
		// Left, vertical; stretch areas where the border is black
		image.getRGB(0, 0, 1, image.getHeight() - 1, pixelsY, 0, 1);
		stretchableY = getRegion(pixelsY);
		
		// Right, vertical; content area where the border is black
		image.getRGB(image.getWidth() - 1, 0, 1, image.getHeight() - 1, pixelsY, 0, 1);
		contentY = getRegion(pixelsY);
		
		return new NinePatch(stretchableX, stretchableY, contentX, contentY);
	}

	/**
	 * Removes the nine patch border from the specified image. 
	 * 
	 * @param image the input image to remove the nine patch border from
	 * @return The input image, cropped by 1 pixel in each direction.
	 */
	public static BufferedImage crop(Image image) {
		// The result is 2 px smaller in each dimension, e.g. 50x40 becomes 48x38. An image
		// narrower or shorter than 3 px gives a zero or negative size, which BufferedImage
		// rejects.
		BufferedImage dest = new BufferedImage(image.getWidth(null) - 2, image.getHeight(null) - 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)dest.getGraphics();
		
		// The source rectangle runs from (1,1) up to, but not including, (w-1,h-1), so it copies
		// exactly the inner pixels at a scale of 1:1.
		g.drawImage(image, 0, 0, dest.getWidth(), dest.getHeight(), 1, 1, image.getWidth(null) - 1, image.getHeight(null) - 1, null);
		
		g.dispose();
		return dest;
	}

	/**
	 * Create a copy of image and add a border of 1 pixel in each direction. The 
	 * added border is filled with transparent pixels.
	 * 
	 * @param image the image to copy
	 * @return the copy with the added border
	 */
	private static BufferedImage prepareNinePatch(Image image) {
		// This is the inverse size change of crop, e.g. 48x38 becomes 50x40. TYPE_INT_ARGB starts
		// fully transparent, so the new border is transparent.
		BufferedImage dest = new BufferedImage(image.getWidth(null) + 2, image.getHeight(null) + 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)dest.getGraphics();

		// draw the image offset by 1 px, leaving a transparent border of 1 px.
		g.drawImage(image, 1, 1, 1 + image.getWidth(null), 1 + image.getHeight(null), 0, 0, image.getWidth(null), image.getHeight(null), null);

		g.dispose();
		return dest;
	}

	/**
	 * Applies the specified {@link NinePatch} to the specified image. If 
	 * {@code isNinePatch} is true the border of the image itself is overwritten,
	 * otherwise a copy with an added border of 1 px is created.
	 * 
	 * @param image
	 * @param patch
	 * @return an image containing the specified {@code image} with the nine patch
	 * border added. 
	 */
	public static BufferedImage apply(BufferedImage image, NinePatch patch, boolean isNinePatch) {
		BufferedImage dest;
		// When isNinePatch is true, the caller's image is modified in place and returned.
		// Otherwise a new, larger image is returned.
		if (!isNinePatch) {
			dest = NinePatchUtilities.prepareNinePatch(image);
		} else {
			dest = image;
		}
	
		final int[] pixelsX = new int[dest.getWidth()];
		final int[] pixelsY = new int[dest.getHeight()];
		Graphics2D g = (Graphics2D)dest.getGraphics();
		
		//  Top, horizontal; stretch areas where the border should be black
		getPixels(patch.stretchableX, pixelsX);
		// Region indices are used as raw column and row numbers of dest, border pixels included.
		dest.setRGB(0, 0, dest.getWidth(), 1, pixelsX, 0, dest.getWidth());
		
		// Bottom, horizontal; content area where the border should be black
		getPixels(patch.contentX, pixelsX);
		dest.setRGB(0, dest.getHeight() - 1, dest.getWidth(), 1, pixelsX, 0, dest.getWidth());
		
		// Left, vertical; stretch areas where the border should be black
		getPixels(patch.stretchableY, pixelsY);
		dest.setRGB(0, 0, 1, dest.getHeight(), pixelsY, 0, 1);
		
		// Right, vertical; content area where the border should be black
		getPixels(patch.contentY, pixelsY);
		dest.setRGB(dest.getWidth() - 1, 0, 1, dest.getHeight(), pixelsY, 0, 1);
		
		g.dispose();
		return dest;
	}

	/**
	 * Fills all pixels in the specified regions with black
	 * 
	 * @param regions
	 * @param pixels filled with transparent pixels, with the given 
	 * set of regions marked as opaque black.
	 */
	private static void getPixels(List<Region> regions, int[] pixels) {
		// 0x00 is fully transparent, which means "no marker" in the border.
		Arrays.fill(pixels, 0x00);
		
		for (Region r : regions)
			r.getPixels(pixels);
	}

	/**
	 * Finds the opaque black regions in the specified pixels. Each pixel must be
	 * either completely transparent or opaque black.
	 * 
	 * @return a list of {@link Region} indicating the part of the nine patch. Returns 
	 * an empty list if the pixels contain any other value.
	 */
	private static List<Region> getRegion(int[] pixels) {
		// Ten is only an initial capacity and does not limit the number of regions.
		List<Region> regions = new ArrayList<Region>(10);

		int currentRegionStart = -1;
		int currentRegionEnd = -1;
		
		for (int i = 0; i < pixels.length; i++) {
			// Any pixel that is neither fully transparent nor opaque black discards the whole
			// side, including regions already found.
			if (pixels[i] != 0x00 && pixels[i] != 0xFF000000)
				return Collections.emptyList();
			
			if (pixels[i] == 0xFF000000) { // opaque pixel
				// The black pixel is not adjacent to the previous one, so the open region is
				// closed and a new one starts here.
				if (currentRegionStart != -1 && currentRegionEnd != i - 1) {
					regions.add(new Region(currentRegionStart, currentRegionEnd));
					currentRegionEnd = currentRegionStart = i;
				} else {
					if (currentRegionStart == -1)
						currentRegionStart = i;
					
					currentRegionEnd = i;
				}
			} 
		}
		// This closes a region that runs up to the last pixel.
		if (currentRegionStart > -1)
			regions.add(new Region(currentRegionStart, currentRegionEnd));
		
		return regions;
	}

}
