/*
 * Draws a text watermark onto a copy of the source picture. The file is checked, decoded and
 * copied onto an ARGB_8888 canvas. The text, painted with textColor, alpha and textSize, is then
 * either tiled along angled paths across the whole image or drawn once at a corner or the centre,
 * and the result is saved. Missing or undecodable sources report code 10004 through the callback
 * when one is given.
 */
package com.wellebex.imageacquisition.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;

import java.io.File;

/**
 * 文字水印
 */
public class WaterMarkText extends BaseWaterMark{

	@Override
	public void generateWaterMark(String srcPath,IWaterMarkCallBack callBack) {
		String filePath = GmuUtils.getLightResourceFilePath(srcPath);
		File imgFile = new File(filePath);
		if(!imgFile.exists()){
			if (callBack != null) {
				callBack.fail("10004", "API内部错误:资源文件加载失败");
			}
			return;
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(filePath);
			if (bitmap == null) {
				if (callBack != null) {
					callBack.fail("10004", "API内部错误:资源文件加载失败");
				}
				return;
			}

			int bw = bitmap.getWidth(), bh = bitmap.getHeight();
			Bitmap result = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(bitmap, 0, 0, null);
			canvas.save();
			HybridCore.getInstance().getContext();
			// 水印画笔
			Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Color.parseColor throws on an unknown colour string, which the outer catch reports.
			bitmapPaint.setColor(Color.parseColor(textColor));
			// Called after setColor, so it replaces any alpha carried in textColor.
			bitmapPaint.setAlpha((int) (alpha * 255));
			bitmapPaint.setTextSize(textSize);
			bitmapPaint.setDither(true);
			bitmapPaint.setFilterBitmap(true);
			Rect textRect = new Rect();
			// textRect holds the tight glyph bounds, used for row spacing and corner offsets.
			bitmapPaint.getTextBounds(text, 0, text.length(), textRect);
			if (fillType == 1) {// 填满
				canvas.save();
				int eveL = 30;
				float tw = bitmapPaint.measureText(text);
				int setV = 0;
				// Rows advance by the text height plus 120 px, and columns by the measured width
				// tw plus 80 px. Odd rows begin tw left of 30, which staggers them.
				for (int j = eveL; j <= bh; j = j + 90 + 30 + textRect.height()) {
					float setW;
					if (setV % 2 == 0) {
						setW = eveL;
					} else {
						setW = eveL - (setV % 2) * tw;
					}
					for (float k = setW; k < bw; k = k + 80 + tw) {
						Path path = new Path();
						path.moveTo(k, j);
						// Each copy follows a straight path of length tw from (k, j) at fillAngle
						// degrees. At 90 degrees the end is (k, j + tw), so the text runs
						// downward.
						path.lineTo((float) (k + tw * Math.cos(fillAngle * Math.PI / 180)), (float) (j + tw * Math.sin(fillAngle * Math.PI / 180)));
						
						canvas.drawTextOnPath(text, path, 0, 0, bitmapPaint);
					}
					
					setV++;
				}
				canvas.restore();
			} else {
			    double textX,textY;
                Paint.FontMetrics fontMetrics = bitmapPaint.getFontMetrics();
                float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
                // offY is the offset from the baseline to the text's vertical middle. With top -30
                // and bottom 10 it is 20 - 30 = -10, so textY = 50 and the middle lands 40 px from
                // the top.
                float offY = fontTotalHeight / 2 + fontMetrics.top;
                switch(direction){
                    case 1://左上
                        textX = 40;
                        textY = 40 - offY;
                        break;
                    case 2://右上
                        // Right-hand cases subtract the glyph width to keep a 40 px right margin.
                        textX = bw - 40 - textRect.width();
                        textY = 40 - offY;
                        break;
                    case 3://左下
                        textX = 40;
                        textY = bh - 40 - textRect.height() - offY;
                        break;
                    case 4://右下
                        textX = bw - 40 - textRect.width();
                        textY = bh - 40 - textRect.height() - offY;
                        break;
                    default:
                        textX = bw / 2 - textRect.width()/2;
                        // Centres the ascent-to-descent box vertically; subtracting ascent then
                        // moves from the box top down to the baseline.
                        textY = (bh - (bitmapPaint.descent() - bitmapPaint.ascent()))/2 - bitmapPaint.ascent();
                }
                // Coordinates are truncated to whole pixels.
                canvas.drawText(this.text, (int)textX, (int)textY, bitmapPaint);
			}

			// The output name prefixes the current time in milliseconds to srcPath.
			saveImageToSandBox(result, System.currentTimeMillis() + srcPath,callBack);
		} catch (Exception e) {
			if(callBack != null){
				// Any exception from decoding, colour parsing, drawing or saving is reported with
				// its message.
				callBack.fail("10004","API内部错误:" + e.getMessage());
			}
		}
	}
}
