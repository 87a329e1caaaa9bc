/*
 * Base class for the page tests. Each test calls start or startWithoutPermission, which stores the
 * activity and its controller in fields, and then works only through views, as a user would. Pages
 * are found through MainActivity's static tabsFragment pager. Lists are read by binding rows from
 * their adapters, and dialogs and toasts are read from Robolectric's record of the latest one.
 * Each action ends with idle, so posted work and relayouts finish before the test asserts.
 */
package de.nornera.gpsdiary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.nornera.gpsdiary.pro.R;

/**
 * Starts the app from MainActivity and drives it the way a user does: tab titles, buttons, list
 * rows, context menus and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Set by startWithoutPermission; null until a test starts the app.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Starts the app with the location permission granted. */
    MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return startWithoutPermission();
    }

    MainActivity startWithoutPermission() {
        // setup drives create, start, post-create, resume and visible, so the activity is on
        // screen when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs what is due on the main thread, with time for a frame to lay out changed lists. */
    static void idle() {
        // Advances the looper clock by 50 ms and runs every task due by then, not only those due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Taps the title of the tab at index, as a user does. */
    void selectTab(int index) {
        // Child 0 of the tab bar is its strip, whose children are the titles in page order.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        strip.getChildAt(index).performClick();
        // Lets the pager's scroll run to its end frame by frame, as a device's drawing does.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            MainActivity.tabsFragment.viewPager.computeScroll();
        }
        idle();
    }

    int currentTab() {
        return MainActivity.tabsFragment.viewPager.getCurrentItem();
    }

    /** The list or view with this id on the page at tab index; the ids repeat across pages. */
    <T extends View> T onPage(int tab, int id) {
        // Falls back to the first attached page if no page holds the marker view.
        View page = MainActivity.tabsFragment.viewPager.getChildAt(0);
        for (int i = 0; i < MainActivity.tabsFragment.viewPager.getChildCount(); i++) {
            View child = MainActivity.tabsFragment.viewPager.getChildAt(i);
            // A page is recognised by a view that only it holds. Ids such as the add button repeat
            // across pages, so a search over the whole pager would return the first match.
            if (child.findViewById(pageListId(tab)) != null)
                page = child;
        }
        return page.findViewById(id);
    }

    private static int pageListId(int tab) {
        switch (tab) {
            case 1: return R.id.lstCats;
            case 2: return R.id.lstLocs;
            case 3: return R.id.lstEntries;
            // Tab 0, and any index not listed, is recognised by the export button.
            default: return R.id.btnExport;
        }
    }

    /** The texts of the TextViews of a list row as its adapter binds it, in layout order. */
    static List<String> row(ListView list, int position) {
        List<String> texts = new ArrayList<>();
        // A null convertView makes the adapter create and bind a new row, so rows that are off
        // screen can be read too.
        collect(list.getAdapter().getView(position, null, list), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Depth first, so texts come in layout order; EditTexts and Buttons are TextViews and are
        // collected too.
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Long-presses a row and picks an item of its context menu. */
    void contextItem(ListView list, int position, int itemId) {
        // Brings the row on screen so that it has a child view to long-press.
        list.setSelection(position);
        idle();
        // Child indexes count from the first visible row, so position 5 with row 3 first is child
        // 2.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        // Picks the item by its menu id from the context menu the long-press opened, as if a user
        // tapped it.
        activity.getWindow().performContextMenuIdentifierAction(itemId, 0);
        idle();
    }

    static AlertDialog dialog() {
        // Also returns date and time picker dialogs, which are AlertDialogs; callers cast as
        // needed.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types into the dialog's EditText (its only one, or the last) and presses its button. */
    static void typeAndPress(AlertDialog dialog, String text, int button) {
        List<EditText> edits = edits(dialog);
        // A dialog without any EditText makes this fail with an index error.
        edits.get(edits.size() - 1).setText(text);
        press(dialog, button);
    }

    /** The dialog's EditTexts, in layout order. */
    static List<EditText> edits(AlertDialog dialog) {
        List<EditText> edits = new ArrayList<>();
        findEdits(dialog.getWindow().getDecorView(), edits);
        return edits;
    }

    private static void findEdits(View view, List<EditText> edits) {
        if (view instanceof EditText)
            edits.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                findEdits(((ViewGroup) view).getChildAt(i), edits);
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
