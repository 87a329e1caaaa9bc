/*
 * Shows diary entries as a list page. createView inflates the page layout, wires the add and
 * filter buttons and the list's click and context-menu handlers, and installs an
 * EntryCursorAdapter that starts without a cursor. refreshList rebuilds the SQL from the filter
 * kept in MainActivity's static fields, swaps the adapter's cursor and updates the count label.
 * The text-edit, delete and filter actions each call refreshList on
 * MainActivity.tabsFragment.entriesPage when that field is set. Reads and writes go through
 * GpsDiaryDbHelper on MainActivity.database. createView must run before refreshList,
 * releaseListeners or any handler, since they use the fields it sets.
 */
package de.nornera.gpsdiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.nornera.gpsdiary.pro.R;

import dialogs.DialogUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Class to manage one page of the tabs fragment, i.e. one widget that is displayed on one
// of the fragment pages. This is done similar to how Android manages lists, using a
// ViewHolder pattern.

public class EntriesPage extends Activity
{
    /**
     * Holds the list cursor; refreshList replaces it through changeCursor, which also closes the
     * previous cursor.
     */
    private SimpleCursorAdapter adapter;
    /**
     * Context and Activity passed to createView; dialogs, toasts, menu inflation and activity
     * starts use these rather than this Activity itself.
     */
    private Context context;
    private Activity activity;
    /**
     * Filled by refreshList with the match count, or with matches and total when a filter hides
     * some entries.
     */
    private TextView countText;
    /**
     * Kept so releaseListeners can detach the click handlers that createView sets.
     */
    private ImageView addButton, filterButton;

    // Construct the query string depending on the filter parameters.

    private String buildQuery(String filterStr, int filterInt)
    {
        // Entry._id is aliased to _id because the cursor adapter needs a column of that name and
        // passes it to the click and context-menu handlers as the row id. The column order (0 _id,
        // 1 PosName, 2 Date, 3 EntryText) is the order that bindView reads by index.
        String sql = "SELECT Entry._id AS _id, PosName, Date, EntryText FROM Cat, Pos, Entry " +
                     "WHERE (Cat._id = Pos.CatId) " +
                     "AND (Pos._id = Entry.PosId) ";

        if (filterStr != null)
        {
            // filterInt selects the match: 2 is an exact position name, 1 an exact category name,
            // and anything else a LIKE search over three columns. Each branch adds as many ?
            // placeholders as buildQueryArgs returns values, so the two methods must change
            // together.
            if (filterInt == 2)
            {
                sql += "AND PosName = ? ";
            }
            else if (filterInt == 1)
            {
                sql += "AND CatName = ? ";
            }
            else
            {
                sql += "AND (CatName   LIKE ? ";
                sql += "OR PosName   LIKE ? ";  // Fuzzy search both category- and positionname -and- entry text!
                sql += "OR EntryText LIKE ?) ";
            }
        }
        // Newest first. Date is text in yyyy-MM-dd'T'HH:mm:ss form, and with that fixed width the
        // string order matches the time order.
        sql += "ORDER BY Date DESC;";

        return sql;
    }

    // Values bound to the placeholders of the query built by buildQuery().

    private String[] buildQueryArgs(String filterStr, int filterInt)
    {
        // Unfiltered: rawQuery gets no arguments, matching a query that has no placeholders.
        if (filterStr == null)
        {
            return null;
        }
        if (filterInt == 2 || filterInt == 1)
        {
            return new String[] { filterStr };
        }
        // The same pattern fills all three LIKE placeholders. For example, filter "cafe" gives
        // {"%cafe%", "%cafe%", "%cafe%"}, which matches the text anywhere in the category name,
        // position name or entry text; SQLite's LIKE ignores ASCII case.
        String pattern = "%" + filterStr + "%";
        return new String[] { pattern, pattern, pattern };
    }

    /**
     * Detaches the handlers set in createView, so the buttons drop their references to the inner
     * listener objects; createView must have run first or the fields are still null.
     */
    public void releaseListeners()
    {
        addButton.setOnClickListener(null);
        filterButton.setOnClickListener(null);
    }

    /**
     * Inflates the page under v without attaching it, stores the views and the caller's context
     * for the handlers, and returns the view for the caller to add.
     */
    public View createView(Activity a, Context c, ViewGroup v)
    {
        context  = c;
        activity = a;

        View    view  = a.getLayoutInflater().inflate(R.layout.pager_entries, v, false);
        ListView list = view.findViewById(R.id.lstEntries);

        countText    = view.findViewById(R.id.txtEntryCnt);
        addButton    = view.findViewById(R.id.imageButtonAdd);
        filterButton = view.findViewById(R.id.imageButtonFilter);

        String[] columns = {
                "PosName",
                "Date",
                "EntryText"
        };

        int[] widgets = {
                R.id.txtOneEditEntryLinePosName,
                R.id.txtOneEditEntryLineDate,
                R.id.txtOneEditEntryEntryText
        };

        // The adapter starts with no cursor. refreshList supplies one through changeCursor.
        adapter = new EntryCursorAdapter(
                c,
                R.layout.edit_entries_line,
                null,
                columns,
                widgets,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        list.setOnItemClickListener(new EntryItemClickListener());
        list.setAdapter(adapter);
        // A long press on the list opens the menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(list);

        addButton   .setOnClickListener(new AddEntryClickListener());
        filterButton.setOnClickListener(new FilterClickListener());

        // The first fill goes through the page registered in MainActivity.tabsFragment. It passes
        // a null filter, so a filter already stored in MainActivity is kept. Nothing is loaded
        // here when that field is null.
        EntriesPage theEntriesPage = MainActivity.tabsFragment.entriesPage;
        if (theEntriesPage != null)
        {
            theEntriesPage.refreshList(MainActivity.database, null, 0);
        }

        return view;
    }

    /**
     * Filter argument: null keeps the current filter, "" clears it, and any other text becomes the
     * new filter with type as its kind (0 fuzzy, 1 category, 2 position). The filter state lives
     * in the static MainActivity fields entryFilterText and entryFilterType.
     */
    public void refreshList(SQLiteDatabase db, String filter, int type)
    {
        if (filter != null)
        {
            if (filter.equals(""))
            {
                // Only the text is cleared; entryFilterType keeps its old value, but buildQuery
                // ignores it while the text is null.
                MainActivity.entryFilterText = null;
            }
            else
            {
                MainActivity.entryFilterText = filter;
                MainActivity.entryFilterType = type;
            }
        }

        //  Update the cursor with the list contents.

        String   query     = buildQuery(MainActivity.entryFilterText, MainActivity.entryFilterType);
        // Built from the stored state rather than the parameters, so a call with a null filter
        // re-runs the last filter.
        String[] queryArgs = buildQueryArgs(MainActivity.entryFilterText, MainActivity.entryFilterType);
        Cursor cursor = db.rawQuery(query, queryArgs);

        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();

        //  Also display a count of number of entries, shown whether filtered or not.

        int numEntries = cursor.getCount();
        // A second query over the whole Entry table, independent of the filter.
        int numTotal   = GpsDiaryDbHelper.countEntries(db);

        // For example, 3 matches out of 10 entries shows "3 / 10"; with no filter, or when all
        // entries match, only "10" appears. Locale.ENGLISH keeps the digits ASCII whatever the
        // device language.
        if (numEntries != numTotal)
        {
            countText.setText(String.format(Locale.ENGLISH, "%d / %d", numEntries, numTotal));
        }
        else
        {
            countText.setText(String.format(Locale.ENGLISH, "%d", numEntries));
        }
    }

    /**
     * Handles the context-menu items for the pressed entry. Each handled case returns true, and
     * other items go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AlertDialog.Builder builder;
        AlertDialog         dialog;

        AdapterView.AdapterContextMenuInfo info  =
                (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The _id column of the pressed row, which is the Entry id selected in buildQuery.
        final long                         theId = info.id;

        switch (item.getItemId())
        {
            case R.id.action_edit:

                //  Create a new dialog to edit the text of the entry.

                builder = new AlertDialog.Builder(context);

                final EditText text = new EditText(context);

                // The field is prefilled with the stored text, read by entry id.
                text.setText(GpsDiaryDbHelper.getEntryText(MainActivity.database, theId));
                text.setPadding(25, 25, 25, 25);

                DialogUtils.addSanitizingWatcher(text);

                builder.setTitle(R.string.editentry)
                       .setView (text)
                       .setPositiveButton(R.string.save, null)
                       .setNegativeButton(R.string.cancel, null);

                dialog = builder.create();

                dialog.show();

                // We need to override the onClick handler of the button AFTER creating the
                // dialog to prevent it from auto-dismissing it again if validation
                // fails.

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The text is trimmed, so input of only whitespace counts as empty.
                            // That shows a toast and leaves the dialog open for another try.
                            String entryText = text.getText().toString().trim();

                            if (! entryText.equals(""))
                            {
                                // Update the entry text only.

                                GpsDiaryDbHelper.updateEntryText(MainActivity.database, theId,
                                        entryText);

                                // The list reloads to show the new text, and the dialog closes
                                // only after a successful save.
                                EntriesPage theEntriesPage = MainActivity.tabsFragment.entriesPage;
                                if (theEntriesPage != null)
                                {
                                    theEntriesPage.refreshList(MainActivity.database, null, 0);
                                }

                                dialog.dismiss();
                            }
                            else
                            {
                                Toast.makeText(context, R.string.entryempty, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                );

                return true;

            case R.id.action_copy:  // Copy content of existing entry into a new entry

                Intent intent = new Intent(activity, GetNewEntryActivity.class);
                // The entry id tells GetNewEntryActivity which entry to copy, while the add button
                // sends -1. Both use request code 456.
                intent.putExtra("EntryId", theId);
                activity.startActivityForResult(intent, 456);
                return true;

            case R.id.action_show:  // Center location on map
                // The entry id is mapped to its position id before the map call.
                LocationsPage.showLocationOnMap(context, GpsDiaryDbHelper.getEntryPositionId(
                        MainActivity.database, theId));
                return true;

            case R.id.action_share:  // Share location of position belonging to this entry.
                LocationsPage.shareLocation(context, GpsDiaryDbHelper.getEntryPositionId(MainActivity.database, theId));
                return true;

            case R.id.action_delete:  // Delete entry only.

                builder = new AlertDialog.Builder(context);

                builder.setTitle(R.string.delete)
                       .setMessage(R.string.deleteentry)
                       .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int id)
                           {
                               // Deletes only this Entry row; its position and category rows stay.
                               MainActivity.database.delete("Entry", "_id=" + theId, null);

                               EntriesPage theEntriesPage = MainActivity.tabsFragment.entriesPage;
                               if (theEntriesPage != null)
                               {
                                   theEntriesPage.refreshList(MainActivity.database, null, 0);
                               }

                               // The locations page is refreshed as well, and each page refreshes
                               // only when it is registered in tabsFragment.
                               LocationsPage theLocationsPage = MainActivity.tabsFragment.locationsPage;
                               if (theLocationsPage != null)
                               {
                                   theLocationsPage.refreshList(MainActivity.database, null, false);
                               }
                           }
                       })
                       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int id)
                           {
                               dialog.dismiss();
                           }
                       });

                    AlertDialog deleteEntryDialog = builder.create();
                    deleteEntryDialog.show();

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the entries list gets the entries menu; the superclass call runs for every view.
        if (v.getId() == R.id.lstEntries)
        {
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.entries_menu, menu);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Builds rows in newView and fills them in bindView through an EntryViewHolder stored as the
     * view's tag, so a recycled row looks up its TextViews only once.
     */
    private class EntryCursorAdapter extends SimpleCursorAdapter
    {
        EntryCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags)
        {
            super(context, layout, cursor, from, to, flags);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Every row is view type 0, consistent with the count of 1 below.
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;  // We use only one type of view.
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            // Column 2 is Date in the buildQuery select order. It is parsed with the same pattern
            // it is stored in, then formatted in the device's medium date and short time style.
            String dbDate = cursor.getString(2);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            Date date;
            try
            {
                date = sdf.parse(dbDate);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
                date = null;
            }
            DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
            String     dateString = df.format(date);

            // The holder comes from newView, so bindView relies on every row view having been
            // created there.
            EntryViewHolder holder = (EntryViewHolder) view.getTag();

            // Column 1 is PosName and column 3 is EntryText, per the select order.
            holder.posNameView.setText(cursor.getString(1));
            holder.dateView   .setText(dateString);
            holder.textView   .setText(cursor.getString(3));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            EntryViewHolder holder = new EntryViewHolder();

            View view = LayoutInflater.from(context).inflate(R.layout.edit_entries_line, parent, false);

            holder.posNameView = view.findViewById(R.id.txtOneEditEntryLinePosName);
            holder.dateView    = view.findViewById(R.id.txtOneEditEntryLineDate);
            holder.textView    = view.findViewById(R.id.txtOneEditEntryEntryText);
            // The tag links the row view to its holder for later bindView calls.
            view.setTag(holder);

            return view;
        }
    }

    /**
     * Caches the three TextViews of one edit_entries_line row.
     */
    private class EntryViewHolder
    {
        TextView posNameView;
        TextView dateView;
        TextView textView;
    }

    // Defines what to do when the user clicks the FILTER button.

    private class FilterClickListener implements View.OnClickListener
    {

        /**
         * Acts as a toggle. With a filter active, the button clears it; otherwise it asks for text
         * and applies it as a fuzzy filter of type 0.
         */
        public void onClick(View v)
        {
            if (MainActivity.entryFilterText != null)  // Already filtered: Reset to standard view
            {
                EntriesPage theEntriesPage = MainActivity.tabsFragment.entriesPage;
                if (theEntriesPage != null)
                {
                    // An empty string tells refreshList to clear the stored filter.
                    theEntriesPage.refreshList(MainActivity.database, "", 0);
                }
            }
            else    // Not yet filtered: create dialog for filter entry
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                final EditText input = new EditText(context);

                input.setText("");
                input.setPadding(25, 25, 25, 25);

                DialogUtils.addSanitizingWatcher(input);

                builder.setTitle(R.string.filtertitle)
                       .setView(input)
                       .setPositiveButton(R.string.filterok, new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int which)
                           {
                               // For example, "  50% off " becomes "50 off", which buildQueryArgs
                               // then wraps as "%50 off%".
                               String filter = input.getText().toString().trim().replace("%", "");  // Remove % to avoid wildcards for LIKE

                               if (! filter.equals(""))
                               {
                                   EntriesPage theEntriesPage =
                                           MainActivity.tabsFragment.entriesPage;
                                   if (theEntriesPage != null)
                                   {
                                       theEntriesPage.refreshList(MainActivity.database, filter, 0);
                                   }
                               }
                               else
                               {
                                   // Input that is empty after trimming and stripping, for example
                                   // just "%", clears the filter.
                                   EntriesPage theEntriesPage =
                                           MainActivity.tabsFragment.entriesPage;
                                   if (theEntriesPage != null)
                                   {
                                       theEntriesPage.refreshList(MainActivity.database, "", 0);
                                   }
                               }
                           }
                       })
                       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int which)
                           {
                               // Cancel also clears the filter, leaving the list unfiltered.
                               EntriesPage theEntriesPage = MainActivity.tabsFragment.entriesPage;
                               if (theEntriesPage != null)
                               {
                                   theEntriesPage.refreshList(MainActivity.database, "", 0);
                               }
                               dialog.dismiss();
                           }
                       });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    // Defines what to do when the user clicks the ADD button.

    private class AddEntryClickListener implements View.OnClickListener
    {

        public void onClick(View v)
        {
            // A new entry needs an existing position, so with zero positions only a toast appears.
            if (GpsDiaryDbHelper.countPositions(MainActivity.database) != 0)
            {
                Intent intent = new Intent(activity, GetNewEntryActivity.class);
                // -1 marks a new entry rather than a copy. The cast makes it a long extra, the
                // same type the copy action sends.
                intent.putExtra("EntryId", (long) -1);
                activity.startActivityForResult(intent, 456);
            }
            else    // No locations yet in database
            {
                Toast.makeText(context, R.string.locfirst, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Defines what to do when the user single-clicks on an item in the Entries list, i.e. show
    // corresponding entry on map.

    private class EntryItemClickListener implements ListView.OnItemClickListener
    {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // id is the Entry _id of the clicked row, which is mapped to its position for the map.
            LocationsPage.showLocationOnMap(context, GpsDiaryDbHelper.getEntryPositionId(MainActivity.database, id));
        }
    }
}
