package com.wellebex.servicegmu.rpc.utils;

public class Exceptions {

    public static void illegalArgument(String msg) {
        // Always throws and never returns normally.
        throw new IllegalArgumentException(msg);
    }
}
