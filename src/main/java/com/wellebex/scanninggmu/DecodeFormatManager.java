package com.wellebex.scanninggmu;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

/**
 * The barcode formats each scan type decodes.
 */
public final class DecodeFormatManager {

	/**
	 * These are the linear formats. RSS_14 and RSS_EXPANDED are the GS1 DataBar codes.
	 */
	public static final Collection<BarcodeFormat> ONE_D_FORMATS = EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
			BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39,
			BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.RSS_14,
			BarcodeFormat.RSS_EXPANDED);
	/**
	 * This holds QR codes only.
	 */
	public static final Collection<BarcodeFormat> QR_CODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);
	/**
	 * This holds Data Matrix only.
	 */
	public static final Collection<BarcodeFormat> DATA_MATRIX_FORMATS = EnumSet.of(BarcodeFormat.DATA_MATRIX);

	private DecodeFormatManager() {
	}
}
