/*
 * Stamps an image watermark onto a copy of the source picture. The source is decoded and drawn
 * onto a new ARGB_8888 canvas. The watermark bitmap is then loaded from a LightResource path, from
 * an http URL through the image loader adapter, or from a base64 payload. It is tiled, centred or
 * pinned to a corner according to fillType and direction, and the result is saved. Each load or
 * drawing failure reports code 10004 through the callback, when one is given, and stops.
 */
package com.wellebex.imageacquisition.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.ImageAdapterManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.imageacquisition.mutilimagechoose.Utils.ImageUtils;

import java.io.File;

/**
 * 图片水印
 */
public class WaterMarkLog extends BaseWaterMark{
	@Override
	public void generateWaterMark(String srcPath, IWaterMarkCallBack callBack) {
		Bitmap bitmap = BitmapFactory.decodeFile(GmuUtils.getLightResourceFilePath(srcPath));
		if (bitmap == null) {
			if (callBack != null) {
				callBack.fail("10004", "API内部错误:资源文件加载失败");
			}
			return;
		}
		try {
			int bw = bitmap.getWidth(), bh = bitmap.getHeight();
			Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(bitmap, 0, 0, null);

			// 水印画笔
			Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// alpha is scaled to the 0–255 paint range; for example 0.5 gives (int) 127.5 = 127.
			bitmapPaint.setAlpha((int) (alpha * 255));
			bitmapPaint.setDither(true);
			bitmapPaint.setFilterBitmap(true);

			// 水印图片
			Bitmap tmpBitmap = null;
			if (image.startsWith("LightResource://")) {
				String filePath = GmuUtils.getLightResourceFilePath(image);
				File imgFile = new File(filePath);
				// A missing file fails here; a file that exists but cannot be decoded yields null
				// and is caught after the branches.
				if(!imgFile.exists()){
					if (callBack != null) {
						callBack.fail("10004", "API内部错误:资源文件加载失败");
					}
					return;
				}
				tmpBitmap = BitmapFactory.decodeFile(filePath);
			} else if(image.startsWith("http")) {
				try {
					File imageFile = ImageAdapterManager.getInstance().getIHsImgLoaderAdapter()
							.getImageFile(HybridCore.getInstance().getContext(), image, null, null);
					// If the adapter returns null, getCanonicalPath throws, and the catch reports
					// it as a load failure.
					tmpBitmap = BitmapFactory.decodeFile(imageFile.getCanonicalPath());
				} catch (Exception e) {
					if (callBack != null) {
						callBack.fail("10004", "API内部错误:资源文件加载失败");
					}
					return;
				}
			} else if(image.startsWith("base64://")) {
				try {
					tmpBitmap = ImageUtils.base64ToBitmap(image.replace("base64://", ""));
				} catch (Exception e) {
					if (callBack != null) {
						callBack.fail("10004", "API内部错误:资源文件加载失败");
					}
					return;
				}

			}
			// Also reached when image has none of the three recognised prefixes.
			if (tmpBitmap == null) {
				if (callBack != null) {
					callBack.fail("10004", "API内部错误:资源文件加载失败");
				}
				return;
			}
			int tw = tmpBitmap.getWidth(), th = tmpBitmap.getHeight();
			
			if (fillType == 1) { // 填满
				Matrix matrix = new Matrix();       //直接组合好水印图片，再绘制到底图中
				// Rotation is baked once into a single bitmap about its centre, so every tile is a
				// plain copy. createBitmap with a matrix enlarges the bounds to hold the rotated
				// corners.
				matrix.setRotate(fillAngle, tmpBitmap.getWidth() / 2,
						tmpBitmap.getHeight() / 2);
				tmpBitmap.setHasAlpha(true);
				int setStep = 0;
				Bitmap newBit = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(),
						tmpBitmap.getHeight(), matrix, true);
				// Rows start 20 px down and advance by the rotated tile height plus a 120 px gap.
				// Within a row, tiles advance by its width plus 80 px.
				for (int j = 20; j <= bh; j = j + 120 + newBit.getHeight()) {
					int firstSet;
					if (setStep % 2 == 0) {
						firstSet = 20;
					} else {
						// Odd rows start one tile width left of 20 to stagger the grid. With a 100
						// px wide tile they start at -80, so a clipped tile covers the left edge.
						firstSet = 20 - (setStep % 2) * newBit.getWidth();
					}
					for (int k = firstSet; k < bw; k = k + 80 + newBit.getWidth()) {
						canvas.drawBitmap(newBit, k, j, bitmapPaint);
					}
					setStep++;
				}
			} else if (fillType == 2) { // 居中
				// Integer halves are used, so a watermark larger than the photo gets negative
				// offsets and is clipped on both sides.
				canvas.drawBitmap(tmpBitmap, (bw - tw) / 2, (bh - th) / 2, bitmapPaint);
			} else {        //固定位置
				double dx, dy;
				// Corners keep a 40 px margin; for example, bw 1000 and tw 200 give dx 760 for the
				// right-hand cases. Any other direction centres the watermark.
				switch (direction) {
					case 1: // 左上
						dx = 40;
						dy = 40;
						break;
					case 2: // 右上
						dx = bw - 40 - tw;
						dy = 40;
						break;
					case 3: // 左下
						dx = 40;
						dy = bh - 40 - th;
						break;
					case 4: // 右下
						dx = bw - 40 - tw;
						dy = bh - 40 - th;
						break;
					default:
						dx = bw / 2 - tw / 2;
						dy = bh / 2 - th / 2;
				}
				canvas.drawBitmap(tmpBitmap, (int) dx, (int) dy, bitmapPaint);
			}
			// The output name prefixes the current time in milliseconds to srcPath.
			saveImageToSandBox(result, System.currentTimeMillis() + srcPath,callBack);
			
		} catch (Exception e) {
			// Any exception from decoding, drawing or saving is reported with its message.
			if(callBack != null){
				callBack.fail("10004","API内部错误:" + e.getMessage());
			}
		}
	}
	
	

}
