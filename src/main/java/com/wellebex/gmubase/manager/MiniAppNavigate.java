package com.wellebex.gmubase.manager;

/**
 * 小程序之间的跳转记录。小程序模块不在本应用中，没有跳转：当前小程序就是原来的小程序
 */
public class MiniAppNavigate {

    private static MiniAppNavigate sInstance;

    public static synchronized MiniAppNavigate getInstance() {
        // Created lazily under the class lock.
        if (sInstance == null) {
            sInstance = new MiniAppNavigate();
        }
        return sInstance;
    }

    /**
     * @return 跳转到xuiKey之前最初打开的小程序的key
     */
    public String getCurrentOriginalXUIKey(String xuiKey) {
        // No jumps are recorded, so every key is its own original key.
        return xuiKey;
    }
}
