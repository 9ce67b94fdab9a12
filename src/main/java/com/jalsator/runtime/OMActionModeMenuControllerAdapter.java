/*
 * Bridges an OMMenuController to Android's ActionMode callback. The constructor picks a Callback2
 * on API 23 and above and a plain Callback below that, and getCallbackHandler hands that object
 * out for starting an action mode. On every prepare, the Android menu is wrapped in a minimal
 * OMMenuController.Menu so the controller can clear it and add items, and item clicks forward only
 * the item id. Only the API 23+ callback also asks the controller for the content rect.
 */
package com.jalsator.runtime;

import android.graphics.Rect;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Adapts an OMMenuController to an ActionMode callback, so the controller
 * decides the menu contents and handles item clicks.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class OMActionModeMenuControllerAdapter {
    /**
      * ActionMode callback that forwards to the menu controller.
      */
    private final ActionMode.Callback mHandler;
    // Not final, and each callback reads it when invoked, so replacing it redirects every later
    // prepare, click and rect request.
    OMMenuController mMenuController;

    public OMActionModeMenuControllerAdapter(OMMenuController menuController) {
        mMenuController = menuController;

        // ActionMode.Callback2 is only available from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mHandler = new MarshmallowCallback();
        } else {
            mHandler = new LegacyCallback();
        }
    }

    public ActionMode.Callback getCallbackHandler() {
        return mHandler;
    }

    // A new wrapper is made for each prepare call and writes straight through to the given Menu;
    // items are added with no group and no order value, only the caller's id and title.
    OMMenuController.Menu createMenuWrapper(final Menu menu) {
        return new OMMenuController.Menu() {
            @Override
            public void clear() {
                menu.clear();
            }

            @Override
            public void add(int id, String title) {
                menu.add(Menu.NONE, id, Menu.NONE, title);
            }
        };
    }

    /**
     * ActionMode callback for API 23+, which also reports the content rect.
     */
    private class MarshmallowCallback extends ActionMode.Callback2 {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the action mode start; its items are filled in by
            // onPrepareActionMode.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The controller's return value tells Android whether the menu was changed.
            return mMenuController.onPrepare(createMenuWrapper(menu));
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mMenuController.onItemClicked(item.getItemId());
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            // The controller fills outRect in place; the view argument is not passed on.
            mMenuController.onGetContentRect(outRect);
        }
    }

    /**
     * ActionMode callback for API levels below 23, without content rect support.
     */
    private class LegacyCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mMenuController.onPrepare(createMenuWrapper(menu));
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mMenuController.onItemClicked(item.getItemId());
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    }
}
