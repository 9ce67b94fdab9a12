/*
 * Builds an alert-style dialog, or an action sheet, from a title, a message and an ordered list of
 * actions, and reports the chosen action's item id to native code through nativeOnActionClick
 * along with the stored native pointer. The setters must run before the dialog exists, because
 * onCreateDialog builds the themed view tree once: a title view, a list for custom actions and a
 * button bar for standard actions. configureDialog then fills that tree from the current fields,
 * and updateDialog reruns it after later setter calls. Cancelling is allowed only while an enabled
 * cancel-style action exists, and a cancel is routed to that action's id.
 */
package com.jalsator.runtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class OMDialogFragment extends DialogFragment {
    /**
     * Of these styles, only ACTION_STYLE_CANCEL changes behaviour in this class: it decides
     * cancelability, which action handles onCancel, and where an action is placed in the button
     * bar or the list.
     */
    public static final int ACTION_STYLE_DEFAULT = 0;
    public static final int ACTION_STYLE_CANCEL = 1;
    public static final int ACTION_STYLE_DESTRUCTIVE = 2;

    private static final String FRAGMENT_TAG = "jalsator";
    private static final int TITLE_MAX_LINES = 10;

    /**
     * Fixed per instance at API 21 and above; it selects the theme, the title padding, the button
     * bar class and the button layout params.
     */
    private final boolean mMaterial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    private boolean mActionSheet = false;
    private String mTitle = null;
    private String mMessage = null;
    private final ArrayList<Action> mActions = new ArrayList<>();
    /**
     * Filled lazily in onCreateDialog; every getPixelsForDip call in configureDialog relies on it,
     * so configureDialog can only run after onCreateDialog.
     */
    private DisplayMetrics mMetrics;

    /**
     * Opaque value passed back unchanged on every action click; it stays 0 until setNativePtr is
     * called.
     */
    long mNativePtr = 0;

    private DialogTitleView mDialogTitleView;
    private ViewGroup mButtonBarLayout;
    private ActionArrayAdapter mActionArrayListViewAdapter;

    /**
     * Rounds to the nearest pixel: at density 2.0, 8dp gives 16px; at density 1.33, 18dp gives
     * 23.94, which rounds to 24px.
     */
    static int getPixelsForDip(DisplayMetrics displayMetrics, float dips) {
        return Math.round(displayMetrics.density * dips);
    }

    public void setActionSheet(boolean actionSheet) {
        mActionSheet = actionSheet;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Actions keep insertion order, which getStandardActions and getCustomActions depend on; item
     * ids are not checked for duplicates.
     */
    public void addAction(String title, int itemId, int style, boolean enabled) {
        mActions.add(new Action(title, style, enabled, itemId));
    }

    /**
     * Changes only the first action with a matching id; the visible views pick up the change only
     * after updateDialog reruns configureDialog.
     */
    public void setActionEnabled(int itemId, boolean enabled) {
        for (Action a : mActions) {
            if (a.mItemId == itemId) {
                a.setEnabled(enabled);
                return;
            }
        }

        throw new IllegalStateException("Item not found via itemId");
    }

    public void showInActivity(Activity activity) {
        // Cancelability is set before the fragment is added, so it is already in place when the
        // dialog is created.
        configureCancellable();
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(this, FRAGMENT_TAG);
        // Allows committing after the activity has saved its state, at the cost of the fragment
        // possibly not being restored.
        ft.commitAllowingStateLoss();
    }
        
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (mMetrics == null) {
            mMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        }
        
        int theme;
        if (mMaterial) {
            theme = android.R.style.Theme_Material_Light_Dialog_Alert;
        } else {
            theme = android.R.style.Theme_Holo_Light_Dialog;
        }
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), theme);

        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        // This list shows the custom actions; the adapter's stable ids are the action item ids, so
        // the id parameter below is an item id, not a row position.
        ListView customActionListView = new ListView(builder.getContext());
        mActionArrayListViewAdapter = new ActionArrayAdapter(builder.getContext(), mMetrics, mActionSheet);
        customActionListView.setAdapter(mActionArrayListViewAdapter);
        customActionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The dialog is dismissed before native code is told which action was picked.
                dismiss();
                nativeOnActionClick(mNativePtr, (int) id);
            }
        });

        customActionListView.setPadding(0, 0, 0, getPixelsForDip(mMetrics, 8));

        if (mMaterial) {
            // On Material the buttons are packed toward the end edge by MaxWidthLayout rather than
            // stretched.
            mButtonBarLayout = new MaxWidthLayout(builder.getContext(), null, android.R.attr.buttonBarStyle);
            mButtonBarLayout.setPadding(
                    getPixelsForDip(mMetrics, 12),
                    getPixelsForDip(mMetrics, 4),
                    getPixelsForDip(mMetrics, 12),
                    getPixelsForDip(mMetrics, 4));
        } else {
            mButtonBarLayout = new LinearLayout(builder.getContext(), null, android.R.attr.buttonBarStyle);
        }

        LinearLayout customViewVerticalLayout = new LinearLayout(builder.getContext());
        customViewVerticalLayout.setOrientation(LinearLayout.VERTICAL);
        if (!mMaterial) {
            // Pre-Material themes get a horizontal divider at the top of the custom layout
            customViewVerticalLayout.setDividerDrawable(getHorizontalDivider(builder.getContext()));
            customViewVerticalLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING);
        }
        // The list takes all remaining height (height 0, weight 1), while the button bar below
        // keeps its wrapped height.
        customViewVerticalLayout.addView(customActionListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        customViewVerticalLayout.addView(mButtonBarLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));

        mDialogTitleView = new DialogTitleView(builder.getContext());
        
        int titleTextAppearance;
        if (mMaterial) {
            titleTextAppearance = android.R.style.TextAppearance_Material_DialogWindowTitle;
        } else {
            titleTextAppearance = android.R.style.TextAppearance_Holo_DialogWindowTitle;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mDialogTitleView.setTextAppearance(titleTextAppearance);
        } else {
            mDialogTitleView.setTextAppearance(builder.getContext(), titleTextAppearance);
        }

        if (mMaterial) {
            mDialogTitleView.setPadding(
                    getPixelsForDip(mMetrics, 24),
                    getPixelsForDip(mMetrics, 18),
                    getPixelsForDip(mMetrics, 24),
                    0);
        } else {
            mDialogTitleView.setPadding(
                    getPixelsForDip(mMetrics, 16),
                    getPixelsForDip(mMetrics, 18),
                    getPixelsForDip(mMetrics, 16),
                    getPixelsForDip(mMetrics, 18));
        }

        // Starts as one line; DialogTitleView switches to multiple lines itself if this one line
        // gets ellipsized.
        mDialogTitleView.setSingleLine(true);
        mDialogTitleView.setGravity(Gravity.CENTER_VERTICAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mDialogTitleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }

        mDialogTitleView.setEllipsize(TextUtils.TruncateAt.END);

        AlertDialog result = builder.create();

        result.setCustomTitle(mDialogTitleView);

        // Zero spacing, so the custom layout's own paddings decide the insets.
        result.setView(customViewVerticalLayout, 0, 0, 0, 0);
        // Must come last, because it fills mDialogTitleView, the adapter and mButtonBarLayout, all
        // created above.
        configureDialog(result);
        return result;
    }

    private static Drawable getHorizontalDivider(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.dividerHorizontal });
        Drawable result = a.getDrawable(0);
        // TypedArray instances are pooled, so it is recycled once the drawable has been read.
        a.recycle();
        return result;
    }

    /**
     * Does nothing before the dialog exists; in that case the new field values are applied when
     * onCreateDialog runs.
     */
    public void updateDialog() {
        Dialog existingDialog = getDialog();
        if (null != existingDialog) {
            if (existingDialog instanceof AlertDialog) {
                AlertDialog alertDialog = (AlertDialog) existingDialog;
                configureDialog(alertDialog);
                configureCancellable();
            }
        }
    }

    /**
     * Uses the same test as onCancel (an enabled action with the cancel style), so a back press or
     * an outside touch can only cancel when onCancel can find a handler.
     */
    private void configureCancellable() {
        boolean cancelable = false;

        for (Action action : mActions) {
            if (action.mStyle == ACTION_STYLE_CANCEL && action.mEnabled) {
                cancelable = true;
                break;
            }
        }

        setCancelable(cancelable);
    }

    /**
     * Only a non-sheet dialog with one or two actions gets buttons. For example, [OK, Cancel] with
     * Cancel in cancel style becomes [Cancel, OK], putting Cancel first. [OK, Retry] keeps its
     * order, and three or more actions give no buttons, because they all go to the list.
     */
    private Action[] getStandardActions() {
        if (mActionSheet) {
            return new Action[0];
        } else {
            switch (mActions.size()) {
                case 0:
                    return new Action[0];
                case 1:
                    return new Action[]{
                        mActions.get(0)
                    };
                case 2:
                    if (mActions.get(1).mStyle == ACTION_STYLE_CANCEL) {
                        return new Action[]{
                            mActions.get(1),
                            mActions.get(0)
                        };
                    } else {
                        return new Action[]{
                            mActions.get(0),
                            mActions.get(1)
                        };
                    }
                default:
                    return new Action[0];
            }
        }
    }

    /**
     * Non-cancel actions keep their order and the cancel action moves to the end. A non-sheet
     * dialog with [A, Cancel, B] gives [A, B, Cancel], and a sheet with [A, Cancel] gives [A,
     * Cancel]. With more than one cancel-style action, only the last one is kept.
     */
    private Action[] getCustomActions() {
        if (mActionSheet || mActions.size() > 2) {
            ArrayList<Action> customActions = new ArrayList<>();
            Action cancelItem = null;
            for (Action action : mActions) {
                if (action.mStyle != ACTION_STYLE_CANCEL) {
                    customActions.add(action);
                } else {
                    cancelItem = action;
                }
            }

            if (cancelItem != null) {
                // In a sheet such as [A, B, Cancel] the result is [A, B]; cancelling still works
                // through onCancel if that action is enabled.
                if (!mActionSheet || customActions.size() < 2) {
                    // The cancel action goes last; action sheets with two or more
                    // other actions leave it out of the list
                    customActions.add(cancelItem);
                }
            }

            return customActions.toArray(new Action[customActions.size()]);
        } else {
            return new Action[0];
        }
    }

    private void configureDialog(AlertDialog dialog) {
        if (mTitle != null && !mTitle.isEmpty()) {
            // A set title may wrap up to TITLE_MAX_LINES lines once DialogTitleView leaves
            // single-line mode.
            mDialogTitleView.setMaxLines(TITLE_MAX_LINES);
            mDialogTitleView.setText(mTitle);
        } else {
            // Without a title, collapse the title view; on Material keep a small
            // gap above the message
            if (null != mMessage && !mMessage.isEmpty() && mMaterial) {
                // Keeps 20dp of title space on Material, which works as a top gap above the
                // message; otherwise the title view is collapsed to 0px.
                mDialogTitleView.setMaxHeight(getPixelsForDip(mMetrics, 20));
            } else {
                mDialogTitleView.setMaxHeight(getPixelsForDip(mMetrics, 0));
            }
            
            mDialogTitleView.setText(null);
        }

        dialog.setTitle(mTitle);
        dialog.setMessage(mMessage);

        // setActions notifies the list's observers, so the list redraws with the new custom
        // actions.
        mActionArrayListViewAdapter.setActions(getCustomActions());
        final Action[] standardActions = getStandardActions();

        // The bar is hidden when there are no standard actions, and old buttons are removed so
        // that repeated calls to configureDialog do not stack duplicates.
        mButtonBarLayout.setVisibility(standardActions.length > 0 ? View.VISIBLE : View.GONE);
        mButtonBarLayout.removeAllViews();
        for (final Action action : standardActions)
        {
            Button button = new Button(dialog.getContext(), null, android.R.attr.buttonBarButtonStyle);
            button.setVisibility(View.VISIBLE);
            button.setEnabled(action.mEnabled);
            button.setText(action.mTitle);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike a list row click, this handler does not call dismiss itself.
                    nativeOnActionClick(mNativePtr, action.mItemId);
                }
            });

            LinearLayout.LayoutParams lp;
            // Material buttons wrap their text and are placed by MaxWidthLayout; pre-Material
            // buttons share the bar width equally through weight 1.
            if (mMaterial) {
                lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0);
            } else {
                lp = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1);
            }

            mButtonBarLayout.addView(button, lp);
        }
    }

    /**
     * Reports the first enabled cancel-style action, matching the test in configureCancellable.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        for (Action action : mActions) {
            if (action.mEnabled && action.mStyle == ACTION_STYLE_CANCEL) {
                nativeOnActionClick(mNativePtr, action.mItemId);
                return;
            }
        }

        // It's possible for the dialog to be cancelled if there is a cancelled action, but it has been
        // disabled.
        throw new IllegalStateException("Dialog was cancelled, but there was no cancel button");
    }

    public void setNativePtr(long ptr) {
        mNativePtr = ptr;
    }

    public native void nativeOnActionClick(long ptr, int buttonId);

    private static class Action {
        private final String mTitle;
        private final int mStyle;
        private boolean mEnabled;
        /**
         * This id is what nativeOnActionClick receives, whether the action is a button or a list
         * row.
         */
        private int mItemId;

        private Action(String title, int style, boolean enabled, int itemId) {
            mTitle = title;
            mStyle = style;
            mEnabled = enabled;
            mItemId = itemId;
        }

        private void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }
    }

    // TextView which, once its single line gets ellipsized, switches to multiple lines
    // (up to TITLE_MAX_LINES) at 18dp and measures again.
    private static class DialogTitleView extends TextView {
        public DialogTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public DialogTitleView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public DialogTitleView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The first pass measures in single-line mode, where the last line is the only line.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            Layout layout = getLayout();
            if (layout != null) {
                int lineCount = layout.getLineCount();
                if (lineCount > 0) {
                    // A non-zero ellipsis count means the title did not fit; the view then wraps
                    // at 18dp and measures again. The setSingleLine(false) call persists, so later
                    // passes are already multiline.
                    int ellipsisCount = layout.getEllipsisCount(lineCount - 1);
                    if (ellipsisCount > 0) {
                        setSingleLine(false);
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        setMaxLines(TITLE_MAX_LINES);
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
            }
        }
    }

    private static class ActionArrayAdapter implements ListAdapter {
        private Action[] mActions = new Action[0];
        private final ArrayList<DataSetObserver> mObservers = new ArrayList<>();
        private final Context mContext;
        private boolean mActionSheet;
        private int mMinimumHeight;
        private DisplayMetrics mDisplayMetrics;

        ActionArrayAdapter(Context context, DisplayMetrics displayMetrics, boolean actionSheet) {
            mContext = context;
            mActionSheet = actionSheet;
            mDisplayMetrics = displayMetrics;

            TypedValue typedValue = new TypedValue();
            int itemHeightAttr = mActionSheet ? android.R.attr.listPreferredItemHeightSmall : android.R.attr.listPreferredItemHeight;
            context.getTheme().resolveAttribute(itemHeightAttr, typedValue, true);
            // The theme dimension is converted to pixels with the given metrics; sheets use the
            // smaller preferred list item height.
            mMinimumHeight = (int)typedValue.getDimension(mDisplayMetrics);
        }

        /**
         * Replacing the whole array and then notifying every registered observer is the only way
         * content changes, which keeps getCount and getView consistent.
         */
        void setActions(Action[] actions) {
            this.mActions = actions;
            for (DataSetObserver dataSetObserver : mObservers) {
                dataSetObserver.onChanged();
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returns false because rows can be disabled; isEnabled then reports each row's own
            // state, so the ListView ignores clicks on disabled actions.
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            return mActions[i].mEnabled;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            mObservers.add(dataSetObserver);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            mObservers.remove(dataSetObserver);
        }

        @Override
        public int getCount() {
            return mActions.length;
        }

        @Override
        public Object getItem(int i) {
            return mActions[i];
        }

        @Override
        public long getItemId(int i) {
            return mActions[i].mItemId;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids are the action item ids, which the list's click listener forwards to
            // native code.
            return true;
        }

        @Override
        public View getView(int i, View recyclableView, ViewGroup viewGroup) {
            Action action = mActions[i];
            TextView result;
            
            // With one view type, any recycled view was built by this method and is a TextView;
            // its construction style matches, because mActionSheet is fixed for the adapter.
            if (recyclableView != null) {
                result = (TextView) recyclableView;
            } else {
                if (mActionSheet) {
                    result = new TextView(mContext, null, android.R.attr.textAppearanceListItemSmall);
                    result.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    // Button-styled text is made non-clickable, non-focusable and background-free
                    // so that the ListView row receives the click and draws its own selector.
                    result = new TextView(mContext, null, android.R.attr.buttonBarButtonStyle);
                    result.setClickable(false);
                    result.setFocusable(false);
                    result.setBackground(null);
                }
            }

            result.setText(action.mTitle);
            result.setMinimumHeight(mMinimumHeight);
            result.setEnabled(action.mEnabled);

            int horizontalPadding = OMDialogFragment.getPixelsForDip(mDisplayMetrics, 24);
            result.setPadding(horizontalPadding, 0, horizontalPadding, 0);

            return result;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            // Reports the list as non-empty even when there are zero actions.
            return false;
        }
    }

    private static class MaxWidthLayout extends ViewGroup {
        public MaxWidthLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Children are laid out at their measured widths as one packed run.
            int totalWidth = 0;

            int count = getChildCount();
            for (int i = 0; i < count; ++i) {
                View v = getChildAt(i);
                totalWidth += v.getMeasuredWidth();
            }

            int currentLeft;
            boolean inRtl;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                inRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            } else {
                inRtl = false;
            }

            if (inRtl) {
                // In RTL the run starts at the left padding and children are placed in reverse, so
                // the first child ends up rightmost.
                currentLeft = getPaddingLeft();
            } else {
                // In LTR the run is aligned to the right edge. For example, with width 300, right
                // padding 12 and children 80 and 100 wide, the run starts at 108, so the children
                // span 108–188 and 188–288.
                currentLeft = getMeasuredWidth() - getPaddingRight() - totalWidth;
            }

            for (int i = 0; i < count; ++i) {
                int childIndex;
                if (inRtl) {
                    childIndex = count - i - 1;
                } else {
                    childIndex = i;
                }

                View v = getChildAt(childIndex);

                int newLeft = currentLeft + v.getMeasuredWidth();
                // Each child fills the inner height, from the top padding to the height minus the
                // bottom padding.
                v.layout(currentLeft, getPaddingTop(), newLeft, getMeasuredHeight() - getPaddingBottom());
                currentLeft = newLeft;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int count = getChildCount();

            // The width follows the parent's spec and the height spec only limits the children;
            // the bar's own height is set from its tallest child.
            int outerDesiredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int desiredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            int outerMaxHeight = desiredHeight - getPaddingTop() - getPaddingBottom();

            int maxHeight = 0;
            if (count != 0) {
                // Each child gets at most an equal share of the inner width. For example, 400 wide
                // with 12 padding on each side and two children gives at most 188 each.
                int desiredWidth = (outerDesiredWidth - (getPaddingLeft() + getPaddingRight())) / count;
                for (int i = 0; i < count; ++i) {
                    View v = getChildAt(i);

                    v.measure(
                        MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(outerMaxHeight, MeasureSpec.AT_MOST));
                    
                    maxHeight = Math.max(maxHeight, v.getMeasuredHeight());
                }
            }
            
            // With no children, the height is just the top and bottom padding.
            setMeasuredDimension(outerDesiredWidth, getPaddingTop() + maxHeight + getPaddingBottom());
        }
    }
}
