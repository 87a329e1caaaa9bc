/*
 * Shows the category list page: createView inflates the layout, binds a cursor adapter that maps
 * the CatName and Used columns to each row, and wires the add button. refresh then runs buildQuery
 * on the shared database and swaps in the new cursor and count label. Long-press menu actions
 * rename or delete a category, or switch the pager to another tab filtered by that category. Other
 * pages are reached through the static MainActivity.tabsFragment references, which are null while
 * a page is not instantiated. createView must run before refresh, because refresh uses adapter and
 * countView.
 */
package de.nornera.gpsdiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.nornera.gpsdiary.pro.R;

import dialogs.DialogUtils;

import java.util.Locale;

public class CategoriesPage extends Activity {

	private Context context;
    private Activity activity;
	private SimpleCursorAdapter adapter;
	private TextView countView;
	private ImageView addButton;
	
	public View createView(Activity a, Context c, ViewGroup container) {
	
		context = c;
        activity = a;
		LayoutInflater inflater = a.getLayoutInflater();
		View rootView = inflater.inflate(R.layout.pager_cats, container, false);
		
		addButton = rootView.findViewById(R.id.imageButtonAdd);
		countView = rootView.findViewById(R.id.txtCatCnt);
		ListView lst = rootView.findViewById(R.id.lstCats);
		// Registering the list makes a long press on a row call onCreateContextMenu with that
		// row's AdapterContextMenuInfo.
		registerForContextMenu(lst);
		String[] from = new String[] { "CatName", "Used" };
		int[] to = new int[] { R.id.txtOneEditCatLine, R.id.txtEditCatsCount };
		// The adapter starts with no cursor and is filled by refresh; a cursor adapter needs an
		// _id column, which buildQuery selects.
		adapter = new SimpleCursorAdapter(context, R.layout.edit_cats_line,
				null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		lst.setAdapter(adapter);

        // instantiateItem assigns this instance to categoriesPage before calling createView, so
        // this refreshes the list just built here.
        if (MainActivity.tabsFragment.categoriesPage != null)
            MainActivity.tabsFragment.categoriesPage.refresh(MainActivity.database);
	
		addButton.setOnClickListener(new NewCategoryClickListener());
		
		return rootView;
	}
	
	public void refresh(SQLiteDatabase db) {
		// changeCursor closes the previous cursor, so each refresh owns exactly one open cursor;
		// the label shows the number of category rows.
		Cursor c = db.rawQuery(buildQuery(), null);
		adapter.changeCursor(c);
		adapter.notifyDataSetChanged();
		countView.setText(String.format(Locale.ENGLISH, "%d", c.getCount()));
	}
		
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.id is the _id of the long-pressed row, taken from the cursor column.
		final long rowId = info.id;
		switch (item.getItemId()) {
		case R.id.action_edit: {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			final EditText text = new EditText(context);
			text.setText(GpsDiaryDbHelper.getCategoryName(MainActivity.database, rowId));
			text.setPadding(25, 25, 25, 25);
			DialogUtils.addSanitizingWatcher(text);
	        alert.setTitle(R.string.editcat)
	        		.setView(text)
	        		.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {			
	        			public void onClick(DialogInterface dialog, int whichButton) {
	        				String newName = text.getText().toString().trim();
	        				// An input that is blank after trimming is rejected with a toast, and
	        				// the dialog still closes because this is the builder's default
	        				// positive handler.
	        				if (!(newName.equals(""))) {
	        					long result = GpsDiaryDbHelper.updateCategoryName(MainActivity.database, rowId, newName);
	        					// A result of -1 from updateCategoryName is reported with the
	        					// already_cat message and nothing is refreshed.
	        					if (result == -1) {
	        						Toast.makeText(context, R.string.already_cat,
	        								Toast.LENGTH_LONG).show();
	        					} else {
                                    if (MainActivity.tabsFragment.categoriesPage != null)
                                        MainActivity.tabsFragment.categoriesPage.refresh(MainActivity.database);
                                    // The locations page is refreshed too, so it shows the renamed
                                    // category.
                                    if (MainActivity.tabsFragment.locationsPage != null)
                                        MainActivity.tabsFragment.locationsPage.refreshList(MainActivity.database, null, false);
	        					}
	        				} else {
	        					Toast.makeText(context, R.string.catempty,
	        							Toast.LENGTH_LONG).show();
	        				}
	        			}
	        		}).setNegativeButton(R.string.cancel,
	        				new DialogInterface.OnClickListener() {
	        					public void onClick(final DialogInterface dialog,
	        							int whichButton) {
	        						dialog.dismiss();
	        					}
	        				});

	        	AlertDialog dialog = alert.create();
	        	dialog.show();
			return true;
			}
		case R.id.action_delete: {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			// The usage count is read again at selection time; a category still referenced by Pos
			// rows only gets the catused toast.
			if (GpsDiaryDbHelper.countPositionsInCategory(MainActivity.database, rowId) == 0) {
		        alert.setTitle(R.string.delete)
		        		.setMessage(R.string.deletecat)
		        		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {			
		        			public void onClick(DialogInterface dialog, int whichButton) {
		        				// rowId is a long, so the concatenated where clause is always
		        				// numeric.
		        				MainActivity.database.delete("Cat", "_id=" + rowId, null);
                                if (MainActivity.tabsFragment.categoriesPage != null)
                                    MainActivity.tabsFragment.categoriesPage.refresh(MainActivity.database);
			        		}
		        		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			    					public void onClick(final DialogInterface dialog,
			    							int whichButton) {
			    						dialog.dismiss();
			    					}
			    				});

		        AlertDialog dialog = alert.create();
		        dialog.show();
			} else {
				Toast.makeText(context, R.string.catused,
						Toast.LENGTH_LONG).show();
			}
			return true;
			}
		case R.id.action_showuseloc: {
			// Index 3 is the entries tab; its list is filtered by this category's name.
			MainActivity.tabsFragment.viewPager.setCurrentItem(3);
            if (MainActivity.tabsFragment.entriesPage != null) {
                MainActivity.tabsFragment.entriesPage.refreshList(MainActivity.database, GpsDiaryDbHelper.getCategoryName(MainActivity.database, rowId), 1);
            }
			return true;
			}
		case R.id.action_showusecat: {
			// Index 2 is the locations tab, refreshed with the category name as filter.
			MainActivity.tabsFragment.viewPager.setCurrentItem(2);
            if (MainActivity.tabsFragment.locationsPage != null)
                MainActivity.tabsFragment.locationsPage.refreshList(MainActivity.database, GpsDiaryDbHelper.getCategoryName(MainActivity.database, rowId), true);
			return true;
			}
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	    if (view.getId() == R.id.lstCats) {
	    	activity.getMenuInflater().inflate(R.menu.cats_menu, menu);
	    	AdapterView.AdapterContextMenuInfo lstInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    	// Delete is enabled only for a category with zero positions; showusecat is enabled
	    	// only when positions exist, and showuseloc only when entries exist.
	    	menu.findItem(R.id.action_delete).setEnabled(GpsDiaryDbHelper.countPositionsInCategory(MainActivity.database, lstInfo.id) == 0);
	    	menu.findItem(R.id.action_showusecat).setEnabled(GpsDiaryDbHelper.countPositionsInCategory(MainActivity.database, lstInfo.id) != 0);
	    	menu.findItem(R.id.action_showuseloc).setEnabled(GpsDiaryDbHelper.countEntriesInCategory(MainActivity.database, lstInfo.id) != 0);
	    }
	    super.onCreateContextMenu(menu, view, menuInfo);
	}

	/**
	 * A correlated subquery counts the Pos rows pointing at each category as Used, so a category
	 * with three positions shows 3 and an unused one shows 0, sorted by name.
	 */
	private String buildQuery() {
		StringBuilder query = new StringBuilder();
    	query.append("SELECT _id, CatName, ");
		query.append("(SELECT COUNT(*) FROM Pos WHERE Pos.CatId = Cat._id) AS Used ");
		query.append("FROM Cat ");
		query.append("ORDER BY CatName;");
		return query.toString();
	}	

	/**
	 * Called from the pager's destroyItem, so the button no longer holds a listener tied to this
	 * page.
	 */
	public void releaseListeners() {
		addButton.setOnClickListener(null);		
	}

	/**
	 * Opens a name dialog whose save button only closes the dialog after a successful insert.
	 */
	private class NewCategoryClickListener implements View.OnClickListener {

		public void onClick(View v) {
			final EditText nameEdit = new EditText(CategoriesPage.this.context);
			nameEdit.setText("");
			nameEdit.setPadding(25, 0, 25, 25);
			DialogUtils.addSanitizingWatcher(nameEdit);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(CategoriesPage.this.context);
			alert.setTitle(R.string.newcat)
				.setMessage(R.string.entercat)
				.setView(nameEdit)
				.setPositiveButton(R.string.save, null)
				.setNegativeButton(R.string.cancel, null);
			final AlertDialog dialog = alert.create();
			// getButton returns the button only after show(), so the listener is replaced after
			// the dialog is shown.
			dialog.show();
			// own click listener keeps the dialog open when the input is rejected
			Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String newCat = nameEdit.getText().toString().trim();
					if (!(newCat.equals(""))) {
						// -1 from insertCategory keeps the dialog open with the already_cat
						// message, so the user can change the name.
						long result = GpsDiaryDbHelper.insertCategory(MainActivity.database, newCat);
						if (result == -1) {
							Toast.makeText(CategoriesPage.this.context, R.string.already_cat, Toast.LENGTH_LONG).show();
						} else {
                            if (MainActivity.tabsFragment.categoriesPage != null)
                                MainActivity.tabsFragment.categoriesPage.refresh(MainActivity.database);
							// Dismissed only on success; blank or rejected names leave the dialog
							// open.
							dialog.dismiss();
						}
					} else {
						Toast.makeText(CategoriesPage.this.context, R.string.catempty, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}	
}
