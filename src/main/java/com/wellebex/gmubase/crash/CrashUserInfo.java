package com.wellebex.gmubase.crash;

/**
 * User information handed to the crash service.
 */
public class CrashUserInfo {
}
