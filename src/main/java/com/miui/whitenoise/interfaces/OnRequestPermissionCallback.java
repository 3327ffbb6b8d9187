/*
 * Declares a callback receiving request code, permissions and grant results, returning a boolean.
 */
package com.miui.whitenoise.interfaces;

public interface OnRequestPermissionCallback {
    boolean onRequestPermissionsCallback(int requestCode, String[] permissions, int[] grantResults);
}
