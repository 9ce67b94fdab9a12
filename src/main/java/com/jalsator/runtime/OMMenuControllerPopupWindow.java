/*
 * Shows the items an OMMenuController supplies as a row of buttons in a popup placed above or
 * below a target rectangle. The views are built once in the constructor and reused. Each show asks
 * the controller for the target and the items, rebuilds the buttons, positions the popup and fades
 * it in. A button click reports the item id to the controller after a short delay, and finish
 * fades the popup out before dismissing it.
 */
package com.jalsator.runtime;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class takes menu item information from a OMMenuController and displays it menu on the
 * screen in a pop-up.
 */
public class OMMenuControllerPopupWindow {
  final static String TAG = "jalsator";

  private final Activity mActivity;
  /**
   * Lollipop and later get the Material theme, white background and elevation; older versions get
   * the Holo dialog theme, a runtime drawable and bold 14 sp text.
   */
  private final boolean mMaterial = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
  private final Context mContext;
  private final OMMenuController mMenuController;
  private final PopupWindow mPopupWindow;
        private final Context mRuntimeContext;

  // Size of the laid out menu items panel.
  private Point mMainPanelSize;

  final ArrayList<Action> mMenuItems = new ArrayList<Action>();

  /**
   * Passed to onPrepare; clear and add write straight into mMenuItems, so items from an earlier
   * show stay unless the controller clears them.
   */
  private final OMMenuController.Menu mMenu = new OMMenuController.Menu() {
    public void clear() {
      mMenuItems.clear();
    }

    public void add(int id, String title) {
      mMenuItems.add(new Action(id, title));
    }
  };

  private final DisplayMetrics mMetrics = new DisplayMetrics();
  private final LinearLayout mLinearLayout;
  private final LimitedHorizontalScrollView mScrollView;

  private static class Action {
    private final String mTitle;
    private int   mItemId;

    private Action(int itemId, String title) {
      mItemId = itemId;
      mTitle = title;
    }
  }

  /**
   * Create the basic view objects. We keep them around so that they can be reused. They will not
   * be sized correctly now though.
   *
   * We use a local ContextWrapper to make the views obey the chosen theme.
   */
  public OMMenuControllerPopupWindow(Activity activity, Context runtimeContext, OMMenuController menuController) {
    mMenuController = menuController;
    mActivity = activity;
    // Density is read once here, and every dp value below is scaled by it.
    activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

    int theme = mMaterial ?
        android.R.style.Theme_Material_Light :
        android.R.style.Theme_Holo_Light_Dialog;

    mContext = new ContextThemeWrapper(activity, theme);
            mRuntimeContext = runtimeContext;

    mPopupWindow = new PopupWindow(mContext);
    mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

    // The menu items are laid out in a LinearLayout inside a width-limited scroll view.
    mLinearLayout = new LinearLayout(mContext);
    // The popup's own background is set to null below, so only the view backgrounds are drawn.
    mLinearLayout.setBackground(getPopupBackgroundDrawable());

    mScrollView = new LimitedHorizontalScrollView(mContext);
    mScrollView.setMaxWidth(getMaximumWidth());
    mScrollView.addView(mLinearLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    mPopupWindow.setContentView(mScrollView);
    mPopupWindow.setBackgroundDrawable(null);

    if (mMaterial) {
      mScrollView.setBackgroundColor(Color.WHITE);
      mPopupWindow.setElevation(2 * mMetrics.density);
    } else {
      // The pre-Material background comes from the runtime context's resources, not from the
      // activity.
      mScrollView.setBackground(mRuntimeContext.getResources().
                getDrawable(R.drawable.text_edit_paste_window));
        }
  }

  private int getMaximumWidth() {
    // 328 dp; at density 2.0 this is 656 px, used both to cap each button and to cap the scroll
    // view.
    return (int)(328 * mMetrics.density);
  }

  public void show(boolean animated) {
    final Rect sourceRectangle = new Rect();
    // The controller fills the rectangle in place; it is the target the popup is placed against.
    mMenuController.onGetContentRect(sourceRectangle);

    mMenuController.onPrepare(mMenu);
    final View parentView = mActivity.findViewById(android.R.id.content);

    layoutMainPanelItems();
    Point mainPanelSize = measure(mLinearLayout);

    // Centres the panel on the target: centerX 500 and panel width 300 give x = 350.
    int x = Math.round(sourceRectangle.centerX() - mainPanelSize.x / 2);
    Rect displayFrame = new Rect();
    parentView.getWindowVisibleDisplayFrame(displayFrame);

    // The panel goes above the target when its height plus 8 dp (16 px at density 2.0) fits above
    // it. Otherwise it goes below when 8 dp lie below, and failing both it sits at the target's
    // top, no higher than the frame.
    int margin = (int)(8 * mMetrics.density);
    int topSpace = sourceRectangle.top - displayFrame.top;
    int bottomSpace = displayFrame.bottom - sourceRectangle.bottom;
    int y;
    // Example with frame top 0, target top 200, panel height 120, margin 16: 200 >= 136, so y =
    // 200 - 120 - 16 = 64.
    if (topSpace >= mainPanelSize.y + margin) {
      y = sourceRectangle.top - mainPanelSize.y - margin;
    } else if (bottomSpace >= margin) {
      y = sourceRectangle.bottom + margin;
    } else {
      // Not enough space above or below the target, so we just put it at the target's top.
      y = Math.max(displayFrame.top, sourceRectangle.top);
    }

    mPopupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, x, y);
    if (animated) {
      // Starts transparent and fades to opaque over 150 ms.
      mScrollView.setAlpha(0);
      mScrollView.animate().alpha(1).setDuration(150).start();
    } else {
      mScrollView.setAlpha(1);
    }
  }

  public void finish(boolean animated) {
    // The non-animated path still runs the animator with zero duration, so dismissal always
    // happens in onAnimationEnd.
    long duration = animated ? 150 : 0;
    final ViewPropertyAnimator viewPropertyAnimator = mScrollView.animate().alpha(0).setDuration(duration);
    viewPropertyAnimator.setListener(new AnimatorListenerAdapter() {
      @Override
        public void onAnimationEnd(Animator animation) {
          // mScrollView.animate() returns the same animator each time, so the listener is cleared
          // here to keep a later fade-in from dismissing the popup.
          viewPropertyAnimator.setListener(null);
          mPopupWindow.dismiss();
        }
      });
    viewPropertyAnimator.start();
  }

  /**
   * Rebuilds one button per item in list order; the returned list is empty, since the loop pops
   * every item.
   */
  private List<Action> layoutMainPanelItems() {
    final int maxWidth = getMaximumWidth();

    // Layout the menu items
    LinkedList<Action> remainingItems = new LinkedList<Action>(mMenuItems);

    mLinearLayout.removeAllViews();
    mLinearLayout.setPadding(0, 0, 0, 0);
    boolean first = true;
    while (!remainingItems.isEmpty()) {
      final Action item = remainingItems.peek();
      Button actionItemButton = createMenuItemButton(item);
      if (first) {
        // The first button gets 1.5 times its left padding: 16 dp becomes 24 dp.
        actionItemButton.setPadding((int) (1.5 * actionItemButton.getPaddingLeft()), actionItemButton.getPaddingTop(), actionItemButton.getPaddingRight(), actionItemButton.getPaddingBottom());
        first = false;
      }
      // The last button gets 1.5 times its right padding; a single item is both first and last and
      // gets both.
      if (remainingItems.size() == 1) {
        actionItemButton.setPadding(actionItemButton.getPaddingLeft(), actionItemButton.getPaddingTop(), (int) (1.5 * actionItemButton.getPaddingRight()), actionItemButton.getPaddingBottom());
      }
      // measure(0, 0) passes unspecified specs, giving the title's natural width, which is then
      // capped so a long title is ellipsized.
      actionItemButton.measure(0, 0);
      int buttonWidth = Math.min(actionItemButton.getMeasuredWidth(), maxWidth);

      mLinearLayout.addView(actionItemButton);
      ViewGroup.LayoutParams params = actionItemButton.getLayoutParams();
      // The layout params exist only after addView, so the width is set after adding the button.
      params.width = buttonWidth;
      actionItemButton.setLayoutParams(params);
      remainingItems.pop();
    }
    mMainPanelSize = measure(mLinearLayout);
    return remainingItems;
  }

  private static Point measure(View view) {
    view.measure(0, 0);
    return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
  }

  private Button createMenuItemButton(final Action action) {
    // 16 dp side padding and 48 dp minimum width, scaled by the stored density.
    int sidePadding = (int) (16 * mMetrics.density);
    int minimumWidth = (int) (48 * mMetrics.density);
    final Button button = new Button(mContext);
    button.setVisibility(View.VISIBLE);
    button.setText(action.mTitle);
    button.setBackground(getButtonBackgroundDrawable());
    button.setPadding(sidePadding, 0, sidePadding, 0);
    button.setEllipsize(TextUtils.TruncateAt.END);
    button.setMinimumWidth(minimumWidth);
    button.setMinWidth(minimumWidth);
    button.setAllCaps(true);
    button.setTextColor(Color.BLACK);
    if (!mMaterial) {
      button.setTextSize(14);
      button.setTypeface(null, Typeface.BOLD);
    }
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The click is delivered 150 ms later through the button's handler, which the button only
        // has while attached to a window.
        button.getHandler().postDelayed(new Runnable() {
          @Override
          public void run() {
                      mMenuController.onItemClicked(action.mItemId);
          }
        }, 150);
      }
    });
    return button;
  }

  private Drawable getButtonBackgroundDrawable() {
    int[] attrs = new int[] { android.R.attr.selectableItemBackground };
    // Read from the themed context, so the touch feedback follows the chosen theme.
    TypedArray attributes = mContext.obtainStyledAttributes(attrs);
    Drawable drawableFromTheme = attributes.getDrawable(0);
    attributes.recycle();
    return drawableFromTheme;
  }

  private Drawable getPopupBackgroundDrawable() {
    PaintDrawable background = new PaintDrawable(Color.WHITE);
    background.setCornerRadius(2 * mMetrics.density);
    return background;
  }

  public class LimitedHorizontalScrollView extends HorizontalScrollView {
    private int mMaxWidth;

    public LimitedHorizontalScrollView(Context context) {
      super(context);
    }

    public void setMaxWidth(int maxWidth) {
      mMaxWidth = maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The parent's width spec is replaced by at most mMaxWidth, so a row wider than the limit
      // scrolls instead of widening the popup.
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.AT_MOST);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
