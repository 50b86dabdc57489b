package com.wellebex.gmubase.manager;

/**
 * 小程序的信息。小程序模块不在本应用中，没有小程序
 */
public class MiniAppInfo {

    /**
     * @return 小程序是否以独立模式启动：没有该小程序时为false
     */
    public static boolean getMiniAppLaunchMode(String xuiKey) {
        // Always false, because this app contains no mini apps.
        return false;
    }
}
