package com.wellebex.gmubase.manager;

/**
 * 当前用户；没有登录的用户时为""
 */
public class UserManager {

    /**
     * Starts as "" rather than null, so callers can use the values without a null check.
     */
    private static String sUid = "";
    private static String sNickname = "";

    public static String getUid() {
        return sUid;
    }

    public static String getNickname() {
        return sNickname;
    }
}
