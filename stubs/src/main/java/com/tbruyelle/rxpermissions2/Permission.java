/*
 * Stand-in for com.tbruyelle.rxpermissions2.Permission (RxPermissions is not served to this build):
 * the answer for one runtime permission, with only the fields the app reads.
 */
package com.tbruyelle.rxpermissions2;

/**
 * Unlike the library's Permission, equals compares identity here.
 */
public class Permission {
    public final String name;
    public final boolean granted;
    /** True when the user refused but may still be asked again (not "never ask again"). */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    @Override
    public String toString() {
        return "Permission{name='" + name + "', granted=" + granted
                + ", shouldShowRequestPermissionRationale=" + shouldShowRequestPermissionRationale + "}";
    }
}
