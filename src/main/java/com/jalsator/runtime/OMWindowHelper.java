/*
 * Stores the system UI visibility flags from the most recent change callback, replacing the
 * previous flags each time; the value starts at zero.
 */
package com.jalsator.runtime;

import android.view.View;

/**
 * Keeps track of the system UI visibility flags that the system reports for the window.
 */
public class OMWindowHelper implements View.OnSystemUiVisibilityChangeListener {
    private int mSystemUiVisibility = 0;

    public OMWindowHelper() {}

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        mSystemUiVisibility = visibility;
    }
}
