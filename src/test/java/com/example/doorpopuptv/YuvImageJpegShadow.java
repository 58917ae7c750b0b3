// Stand-in for android.graphics.YuvImage's native JPEG encoder (the device's libjpeg), for running under
// Robolectric, whose YuvImage has no native code (compressToJpeg always answers false there). It converts the
// NV21 pixels of the rectangle to RGB and writes a real JPEG with the JDK's ImageIO.
package com.example.doorpopuptv;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric uses this class for YuvImage only in tests whose configuration names it as a shadow.
 */
@Implements(YuvImage.class)
public class YuvImageJpegShadow {
    /**
     * The YuvImage being shadowed; its format, data, size and strides are read from it.
     */
    @RealObject private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Any format other than NV21 answers false and writes nothing to the stream.
        if (real.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] data = real.getYuvData();
        int width = real.getWidth();
        int height = real.getHeight();
        int[] strides = real.getStrides();
        int rowY = strides != null ? strides[0] : width;
        // Without strides, both planes use the image width as their row length.
        int rowVU = strides != null ? strides[1] : width;
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int lum = data[y * rowY + x] & 0xff;
                // The VU plane starts after rowY × height bytes of luma and holds one V,U pair per
                // 2×2 block; for a 4×4 image without strides, pixel (3,2) reads luma at 11 and V,U
                // at 22 and 23.
                int vu = rowY * height + (y / 2) * rowVU + (x / 2) * 2;
                int v = (data[vu] & 0xff) - 128;
                // NV21 stores V before U, and both are centred by subtracting 128.
                int u = (data[vu + 1] & 0xff) - 128;
                // These are the full-range YCbCr-to-RGB factors used by JFIF; with u = v = 0 every
                // channel equals the luma, so lum 100 gives grey (100,100,100).
                int r = clamp(lum + 1.402 * v);
                int g = clamp(lum - 0.344 * u - 0.714 * v);
                int b = clamp(lum + 1.772 * u);
                // Coordinates are shifted by the rectangle's origin, so the picture is only the
                // rectangle's size.
                image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality arrives as 0–100 and ImageIO takes 0–1, so 90 becomes 0.9.
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            writer.dispose();
            return true;
        } catch (Exception e) {
            // Any failure while writing is reported as false rather than thrown.
            return false;
        }
    }

    private static int clamp(double value) {
        // Rounds first, then limits to 0–255: 255.6 rounds to 256 and becomes 255, and −3.2 rounds
        // to −3 and becomes 0.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
