package com.tornelia.icedroidplus.core.global.utility;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs bitmaps.
 */
public class Blur {
	/** The blur radius in pixels. */
	private static final int RADIUS = 10;
	
	/**
	 * Blurs a copy of the bitmap with a box blur, run twice over the rows and the columns.
	 *
	 * @param context	The context of the caller.
	 * @param original	The bitmap to blur, left as it is.
	 * @return The blurred copy, or null if there is no bitmap
	 */
	public static Bitmap fastblur(Context context, Bitmap original) {
		if (original == null) {
			return null;
		}
		
		int width = original.getWidth();
		int height = original.getHeight();
		int[] pixels = new int[width * height];
		original.getPixels(pixels, 0, width, 0, 0, width, height);
		
		int[] buffer = new int[width * height];
		// Two box passes in each direction give a smoother, more bell-shaped blur than one pass.
		for (int pass = 0; pass < 2; pass++) {
			// rows into the buffer, then the columns of the buffer back into pixels
			boxBlur(pixels, buffer, width, height, 1, width);
			boxBlur(buffer, pixels, height, width, width, 1);
		}
		
		// The result is always ARGB_8888, whatever the config of the original.
		Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, width, 0, 0, width, height);
		
		return blurred;
	}
	
	/**
	 * Averages each pixel with its neighbours on a line, keeping a running sum per channel. Pixels
	 * past the ends of a line repeat the end pixel.
	 *
	 * @param in		The pixels to read.
	 * @param out		The pixels to write.
	 * @param length	The number of pixels on a line.
	 * @param lines		The number of lines.
	 * @param step		The distance between two pixels of a line.
	 * @param lineStep	The distance between the starts of two lines.
	 */
	private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
		// With RADIUS 10 the window holds 21 pixels and half is 10, which is added before dividing
		// to round: 21 pixels of 200 sum to 4200, and (4200 + 10) / 21 gives 200.
		int size = RADIUS * 2 + 1;
		int half = size / 2;
		
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			
			// The first window centres on pixel 0; its ten left neighbours clamp to pixel 0, so
			// that pixel counts eleven times.
			for (int i = -RADIUS; i <= RADIUS; i++) {
				int pixel = in[start + clamp(i, length) * step];
				// The unsigned shift keeps alpha positive when its top bit is set; each channel
				// sum stays under 21 × 255 = 5355.
				a += pixel >>> 24;
				r += (pixel >> 16) & 0xff;
				g += (pixel >> 8) & 0xff;
				b += pixel & 0xff;
			}
			
			for (int i = 0; i < length; i++) {
				// rounded averages, so that repeated passes do not darken the image
				out[start + i * step] = (((a + half) / size) << 24) | (((r + half) / size) << 16) | (((g + half) / size) << 8) | ((b + half) / size);
				
				// slide the window one pixel on
				int leaving = in[start + clamp(i - RADIUS, length) * step];
				// After pixel i is written the window moves from i-10 .. i+10 to i-9 .. i+11: it
				// drops i-10 and adds i+11.
				int entering = in[start + clamp(i + RADIUS + 1, length) * step];
				a += (entering >>> 24) - (leaving >>> 24);
				r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
				g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
				b += (entering & 0xff) - (leaving & 0xff);
			}
		}
	}
	
	/**
	 * Keeps an index inside the line: -3 gives 0, and length + 2 gives length - 1.
	 */
	private static int clamp(int index, int length) {
		return index < 0 ? 0 : (index >= length ? length - 1 : index);
	}
}
