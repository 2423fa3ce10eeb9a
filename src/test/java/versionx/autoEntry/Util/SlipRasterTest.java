/*
 * Checks two steps that turn an image into printer bytes: reducing colour pixels to one-bit dark
 * or light values, and packing each row of those bits into a raster command.
 */
package versionx.autoEntry.Util;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlipRasterTest {

    @Test
    public void darkPixelsBecomeOnesAndLightOnesZeros() {
        // The greys sit on either side of the cut: 127 is expected dark (1) and 128 light (0),
        // while pure red counts as dark.
        int[] pixels = {Color.BLACK, Color.rgb(127, 127, 127), Color.rgb(128, 128, 128), Color.WHITE, Color.RED};
        byte[] out = new byte[pixels.length];
        ImageProcessing.format_K_threshold(pixels, 5, 1, out);
        assertArrayEquals(new byte[]{1, 1, 0, 0, 1}, out);
    }

    @Test
    public void eachPixelLineBecomesOneRasterCommandOfPackedBits() {
        byte[] pixels = new byte[32];
        pixels[0] = 1;
        pixels[7] = 1;
        pixels[15] = 1;
        pixels[16] = 1;
        byte[] lines = new Common().eachLinePixToCmd(pixels, 16, 0);
        // With width 16, pixels 0 to 15 form row one and 16 to 31 row two. Each row becomes a
        // header with width 2 bytes and height 1, low byte first, then bits packed eight to a byte
        // with the first pixel in the top bit. So pixels 0 and 7 give 0x81, pixel 15 gives 0x01
        // and pixel 16 gives 0x80.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, (byte) 0x81, 0x01,
                0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, (byte) 0x80, 0x00}, lines);
    }
}
