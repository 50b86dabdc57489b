package com.wellebex.gmubase.utils;

import android.content.Context;
import android.view.View;

/**
 * 资源工具
 */
public class ResUtil {

    /**
     * @return 新的View id，应用内不重复
     */
    public static int generateId() {
        // Ids from View.generateViewId do not clash with aapt-generated ids.
        return View.generateViewId();
    }

    /**
     * @return 按名称查找的id资源，没有时为0
     */
    public static int getID(Context context, String idName) {
        // Looked up by name at run time, so an unknown name gives 0 instead of a build error.
        return context.getResources().getIdentifier(idName, "id", context.getPackageName());
    }
}
