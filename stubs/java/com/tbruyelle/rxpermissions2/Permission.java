/*
 * Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry here
 * serves: only what this app calls, written for it on RxJava 2.
 */
package com.tbruyelle.rxpermissions2;

/**
 * The answer for one permission, or for several combined into one.
 */
public class Permission {
    public final String name;
    public final boolean granted;
    /** Denied, and the system would still ask again (not "never ask again"). */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
