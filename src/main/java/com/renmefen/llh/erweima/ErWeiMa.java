/*
 * Encodes a string as a QR code with ZXing and paints the module matrix into an opaque
 * black-on-white ARGB bitmap.
 */
package com.renmefen.llh.erweima;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * 二维码生成
 */
public class ErWeiMa {
	/**
	 * This is the requested edge in pixels. The bitmap takes its actual size from the matrix that
	 * ZXing returns.
	 */
	private static final int SIZE = 300;

	/** 把字符串编码成二维码图片 */
	public Bitmap Create2DCode(String str) throws WriterException {
		// Throws WriterException when the string cannot be encoded.
		BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, SIZE, SIZE);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels are stored row-major, so pixel (x, y) is at y*width+x. Set modules are
				// black, the rest white, both with full alpha.
				pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
