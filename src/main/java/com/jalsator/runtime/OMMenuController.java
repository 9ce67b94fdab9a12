package com.jalsator.runtime;

import android.graphics.Rect;

/**
 * Interface that explains how a OMMenuControllerPopupWindow obtains information and instructions
 * from the application level and gives information back.
 */
public interface OMMenuController {
  /** Called when an item is clicked. */
  abstract public boolean onItemClicked(int id);

  /** Called before the menu is shown. Used to fill the menu. */
  abstract public boolean onPrepare(Menu menu);

  /** Called to find out where to present the menu. */
  abstract public void onGetContentRect(/* out */ Rect rect);

  /** The minimal interface used by this class. */
  public interface Menu {
    /**
     * The popup window calls clear() first if items should not accumulate between shows.
     */
    public void clear();
     /**
      * Items appear left to right in add order. The id comes back through onItemClicked.
      */
     public void add(int id, String title);
  }
}
