package com.alnolia.DeviceHelper;

/**
 * Answer to a PermissionRequestManager request: granted or not, for the permission asked.
 */
public interface PermissionResponseCallback {
    /**
     * Called with the permission that was asked, once the answer to it is known.
     */
    void isPermissionGranted(String permission, boolean granted);
}
