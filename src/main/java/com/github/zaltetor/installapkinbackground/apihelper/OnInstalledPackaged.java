/*
 * Callback interface that receives a package name and an integer return code.
 */
package com.github.zaltetor.installapkinbackground.apihelper;

public interface OnInstalledPackaged {
    void packageInstalled(String packageName, int returnCode);
}
