/*
 * Callback the clock control uses to run view updates on the UI thread.
 */
package com.rentalio.ui.elements;

public interface UIMainThread {

    void runOnUiThread(Runnable runnable);
}
