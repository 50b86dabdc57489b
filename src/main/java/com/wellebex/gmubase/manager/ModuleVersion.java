package com.wellebex.gmubase.manager;

/**
 * 框架版本，写入请求的User-Agent(fwv/)
 */
public class ModuleVersion {
    /**
     * Changing this changes the fwv/ value in the User-Agent.
     */
    public static final String version = "1.0.0";
}
