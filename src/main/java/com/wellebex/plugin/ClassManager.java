package com.wellebex.plugin;

/**
 * 按类名加载可选模块的类
 */
public class ClassManager {

    /**
     * @return 类，不存在时为null
     */
    public static Class getClass(String className) {
        try {
            // forName also initializes the class, which runs its static initializers. Null lets
            // callers check for an optional module.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
