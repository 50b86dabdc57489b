package com.wellebex.share.consts;

import com.wellebex.gmubase.R;

/**
 * 内置分享控件的图标
 */
public class WidgetNameConstants {

    /**
     * Drawable resource ids from the base module's R.
     */
    public static final int COPY_ICON = R.drawable.hlgb_share_copy;

    public static final int MORE_ICON = R.drawable.hlgb_share_more;
}
