package com.jalsator.runtime;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Simple container class for an {@link OMExploreByTouchHelper}. Instantiates the
 * {@link OMExploreByTouchHelper} and sets it as the view's accessibility delegate.
 */
public class OMAccessibilityOverlayView extends View {
  static String TAG = "jalsator";

  private OMExploreByTouchHelper mExploreByTouchHelper;

  public OMAccessibilityOverlayView(Context context, OMExploreByTouchHelper.Delegate delegate) {
    super(context);

    // Disabled and transparent. The view exists to carry the accessibility delegate.
    setEnabled(false);
    setBackgroundColor(Color.TRANSPARENT);

    mExploreByTouchHelper = new OMExploreByTouchHelper(this, delegate);
    // The helper supplies this view's accessibility information to the platform.
    setAccessibilityDelegate(mExploreByTouchHelper);
  }

  public OMExploreByTouchHelper getExploreByTouchHelper() {
    return mExploreByTouchHelper;
  }
}
