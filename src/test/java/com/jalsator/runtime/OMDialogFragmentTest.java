/*
 * Tests OMDialogFragment as the native runtime uses it: it is built with a title and styled
 * actions, shown in the activity, and reports clicks and back presses as nativeOnActionClick with
 * pointer 42 and the action's id. show() numbers the actions 1, 2, ... in the order given. Private
 * view fields are read reflectively, and rows() lists the dialog's ListView as "title#id". The
 * tests pin down where actions are placed: two actions become buttons, while three actions or an
 * action sheet become a list with the cancel action last. Back maps to the cancel action only
 * while it is enabled.
 */
package com.jalsator.runtime;

import static com.jalsator.runtime.OMDialogFragment.ACTION_STYLE_CANCEL;
import static com.jalsator.runtime.OMDialogFragment.ACTION_STYLE_DEFAULT;
import static com.jalsator.runtime.OMDialogFragment.ACTION_STYLE_DESTRUCTIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsator.runtime.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job 28: the native runtime builds an OMDialogFragment, shows it in the activity and gets the clicks back. */
@RunWith(RobolectricTestRunner.class)
public class OMDialogFragmentTest {
    private OMActivity mActivity;

    @Before
    public void launch() {
        mActivity = Host.launch().get();
        Host.clearNativeCalls();
    }

    /** Shows a dialog as the native runtime does; the actions get ids 1, 2, ... in the given order. */
    private OMDialogFragment show(boolean sheet, String title, String[] titles, int... styles) {
        OMDialogFragment dialog = new OMDialogFragment();
        // 42 is the first argument of every expected nativeOnActionClick call.
        dialog.setNativePtr(42);
        dialog.setActionSheet(sheet);
        dialog.setTitle(title);
        for (int i = 0; i < titles.length; i++) {
            // styles must have at least as many entries as titles, or this indexing throws.
            dialog.addAction(titles[i], i + 1, styles[i], true);
        }
        dialog.showInActivity(mActivity);
        // Idles so the fragment is shown and its views exist before they are inspected.
        Host.idle();
        return dialog;
    }

    private static Object field(Object owner, String name) throws Exception {
        // Reads a private field by name, so renaming the field breaks these tests.
        Field field = OMDialogFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static ViewGroup buttonBar(OMDialogFragment dialog) throws Exception {
        return (ViewGroup) field(dialog, "mButtonBarLayout");
    }

    private static List<String> buttons(OMDialogFragment dialog) throws Exception {
        ViewGroup bar = buttonBar(dialog);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            titles.add(((TextView) bar.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> rows(OMDialogFragment dialog) {
        ListView list = list(dialog.getDialog().getWindow().getDecorView());
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter's item id is the action id, so "Two#3" means the third action added.
            titles.add(((TextView) adapter.getView(i, null, list)).getText() + "#" + adapter.getItemId(i));
        }
        return titles;
    }

    @Test
    public void alertAndActionSheetReportTheirActionsToNative() throws Exception {
        OMDialogFragment alert = show(false, "Save changes?", new String[] { "Save", "Cancel" },
            ACTION_STYLE_DEFAULT, ACTION_STYLE_CANCEL);
        assertEquals("Save changes?", ((TextView) field(alert, "mDialogTitleView")).getText().toString());
        // Cancel is placed before Save in the bar, so index 1 is Save and clicking it reports id
        // 1.
        assertEquals(asList("Cancel", "Save"), buttons(alert));
        buttonBar(alert).getChildAt(1).performClick();
        assertEquals(asList("OMDialogFragment.nativeOnActionClick(42, 1)"), Host.nativeCalls());

        // Disabling action 1 takes effect in the views only after updateDialog. Save, at index 1,
        // is then disabled while Cancel stays enabled.
        alert.setActionEnabled(1, false);
        alert.updateDialog();
        assertFalse(buttonBar(alert).getChildAt(1).isEnabled());
        assertTrue(buttonBar(alert).getChildAt(0).isEnabled());

        Host.clearNativeCalls();
        // Back acts as a click on the enabled cancel action, which has id 2.
        alert.getDialog().onBackPressed();
        Host.idle();
        assertEquals(asList("OMDialogFragment.nativeOnActionClick(42, 2)"), Host.nativeCalls());

        OMDialogFragment sheet = show(true, "Photo", new String[] { "Copy", "Share", "Delete", "Cancel" },
            ACTION_STYLE_DEFAULT, ACTION_STYLE_DEFAULT, ACTION_STYLE_DESTRUCTIVE, ACTION_STYLE_CANCEL);
        // In this four-action sheet the cancel action is not among the rows, and the button bar is
        // hidden.
        assertEquals(asList("Copy#1", "Share#2", "Delete#3"), rows(sheet));
        assertEquals(View.GONE, buttonBar(sheet).getVisibility());
        Host.clearNativeCalls();
        ListView list = list(sheet.getDialog().getWindow().getDecorView());
        // Row position 1 is Share, whose item id, 2, is reported to native.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Host.idle();
        assertEquals(asList("OMDialogFragment.nativeOnActionClick(42, 2)"), Host.nativeCalls());
        // Picking a row dismisses the dialog.
        assertTrue(sheet.getDialog() == null || !sheet.getDialog().isShowing());
    }

    @Test
    public void actionsGoToButtonsOrToTheListByCountAndStyle() throws Exception {
        // Two actions without a cancel action keep their order.
        assertEquals(asList("Yes", "No"), buttons(show(false, "A", new String[] { "Yes", "No" },
            ACTION_STYLE_DEFAULT, ACTION_STYLE_DESTRUCTIVE)));
        // Three actions make a list, the cancel action last, and no buttons.
        OMDialogFragment three = show(false, "B", new String[] { "One", "Cancel", "Two" },
            ACTION_STYLE_DEFAULT, ACTION_STYLE_CANCEL, ACTION_STYLE_DEFAULT);
        // Cancel is moved to the end of the list even though it was added second.
        assertEquals(asList("One#1", "Two#3", "Cancel#2"), rows(three));
        assertEquals(Collections.emptyList(), buttons(three));
        // An action sheet with one other action keeps its cancel action in the list.
        assertEquals(asList("Open#1", "Cancel#2"), rows(show(true, "C", new String[] { "Open", "Cancel" },
            ACTION_STYLE_DEFAULT, ACTION_STYLE_CANCEL)));
    }

    @Test
    public void backIsRefusedWithoutAnEnabledCancelAction() throws Exception {
        OMDialogFragment alert = show(false, "Delete?", new String[] { "Delete", "Cancel" },
            ACTION_STYLE_DESTRUCTIVE, ACTION_STYLE_CANCEL);
        // Disabling the only cancel action leaves back with nothing to trigger.
        alert.setActionEnabled(2, false);
        alert.updateDialog();
        alert.getDialog().onBackPressed();
        Host.idle();
        // The dialog stays open and nothing is reported to native.
        assertTrue(alert.getDialog().isShowing());
        assertEquals(Collections.emptyList(), Host.nativeCalls());
        // An id that no action has throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> alert.setActionEnabled(9, true));
    }
}
