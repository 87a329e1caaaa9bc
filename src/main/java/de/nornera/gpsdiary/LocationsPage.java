/*
 * Shows the Locations tab: a list of saved positions from the Pos table, sorted by closeness to a
 * reference point or the last known point, with each row showing category name, usage count,
 * distance and coordinates. createView inflates the tab, wires the buttons and the list, and
 * triggers refreshList. refreshList builds SQL with buildLocationQuery and swaps the adapter's
 * cursor, and LocationsAdapter then formats each row. Shared state lives in static MainActivity
 * fields (database, filter text and mode, reference and last coordinates, unit and map choices),
 * which the buttons, dialogs and context menu read and change before refreshing this tab and its
 * sibling tabs. createView must run first, because every listener, dialog and menu handler uses
 * the context, activity, adapter and count view it sets.
 */
package de.nornera.gpsdiary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dialogs.DialogUtils;
import de.nornera.gpsdiary.pro.R;

import java.util.Locale;

public class LocationsPage extends Activity {
   /**
    * Static, so these two buttons outlive any one page instance; createView reassigns them each
    * time a tab view is built.
    */
   static ImageView addButton, getLocButton;
   private ImageView filterButton, manualButton;
   private TextView countText;
   /**
    * Created in createView with no cursor; refreshList gives it a new cursor on every refresh.
    */
   private SimpleCursorAdapter adapter;
   /**
    * Both are set in createView and stay null until then, so no listener, dialog or menu handler
    * may run earlier.
    */
   private Context context;
   private Activity activity;
   
   // ******************************************************************
   
   public static String buildLocationQuery(String filterText, boolean filterByCategory) {

      
      // Sort by squared distance to the reference or last position.
      // It is necessary to convert the coordinates to an English locale,
      // so that we have a decimal point instead of a decimal comma. Otherwise,
      // the SQLite engine would truncate the numbers at the comma.
      
      String refLatStr = "", refLngStr = "";
      // Result columns are _id, CatName, Used (the count of Entry rows pointing at the position),
      // Lat, Lng and PosName in that order, and bindView reads them by index 1 to 5. The sort
      // centre is the chosen reference when useRef is set, otherwise the last known position.
      if (MainActivity.useRef) {
         // Six decimals, so 48.1371549 becomes "48.137155".
         refLatStr = String.format(Locale.ENGLISH, "%.6f", MainActivity.refLatitude);
         refLngStr = String.format(Locale.ENGLISH, "%.6f", MainActivity.refLongitude);
      } else {
         refLatStr = String.format(Locale.ENGLISH, "%.6f", MainActivity.lastLatitude);
         refLngStr = String.format(Locale.ENGLISH, "%.6f", MainActivity.lastLongitude);
      }
      String selectText = "";
      // A null filter selects every position; only the ORDER BY clause follows.
      if (filterText != null) {
         // Double quotes inside the quoted SQL literal must be escaped
         String escapedText = filterText.replace("\"", "\"\"");
         // if category filter is active, only allow exact name matches
         if (filterByCategory) {
            // Category mode compares against the CatName alias from the subquery, with no
            // wildcards, so the filter "Food" keeps only positions whose category is named exactly
            // Food.
            selectText = "SELECT _id, (SELECT CatName  FROM Cat   WHERE _id = CatId) AS CatName, "
                  + "(SELECT COUNT(*) FROM Entry WHERE Entry.PosId = Pos._id) AS Used, "
                  + "Lat, Lng, PosName FROM Pos WHERE CatName = \"" + escapedText + "\"";
         } else {
            // Text mode is a substring match on either name: the filter "park" becomes LIKE
            // "%park%" on CatName OR PosName.
            selectText = "SELECT _id, (SELECT CatName  FROM Cat   WHERE _id = CatId) AS CatName, "
                  + "(SELECT COUNT(*) FROM Entry WHERE Entry.PosId = Pos._id) AS Used, "
                  + "Lat, Lng, PosName FROM Pos WHERE CatName LIKE \"%"
                  + escapedText + "%\" OR PosName LIKE \"%" + escapedText + "%\" ";
         }
      } else {
         selectText = "SELECT _id, (SELECT CatName  FROM Cat   WHERE _id = CatId) AS CatName, "
               + "(SELECT COUNT(*) FROM Entry WHERE Entry.PosId = Pos._id) AS Used, "
               + "Lat, Lng, PosName FROM Pos ";
      }
      
      // The squared difference in degrees is used only for ordering, not as a distance. The extra
      // parentheses matter for negative values: a reference latitude of -33.9 yields
      // "(Lat-(-33.900000))", whereas plain concatenation would give "Lat--33.900000", and "--"
      // starts an SQL comment.
      String fullQuery = selectText +
            "ORDER BY (Lat-(" + refLatStr + "))*(Lat-(" + refLatStr + ")) + " +
            "(Lng-(" + refLngStr + "))*(Lng-(" + refLngStr + "));";
      return fullQuery;
   }
   
   // ******************************************************************
   
   public void refreshList(SQLiteDatabase db, String filterText, boolean filterByCategory) {
      // Three cases apply here. A null filter keeps the stored filter and reruns it. An empty
      // string clears the filter but leaves filterByCategory as it was. Any other text stores both
      // the filter and the mode. The filter is kept in MainActivity so that later refreshes with
      // null reuse it.
      if (filterText != null) {
         if (filterText.equals("")) {
            MainActivity.filterText = null;
         } else {
            MainActivity.filterText = filterText;
            MainActivity.filterByCategory = filterByCategory; 
         }
      }

      // The query always uses the stored MainActivity filter, not the argument, so the three cases
      // above decide what is shown.
      Cursor cursor = db.rawQuery(buildLocationQuery(MainActivity.filterText, MainActivity.filterByCategory), null);
      // changeCursor closes the cursor it replaces, so each refresh leaves only one cursor open on
      // the list.
      adapter.changeCursor(cursor);
      adapter.notifyDataSetChanged();
      
      // Set number of entries
      final int numFilter = cursor.getCount();
      // When the filter hides rows the label reads, for example, "7 / 20" (shown of total); when
      // nothing is hidden it reads just "20".
      int numTotal = GpsDiaryDbHelper.countPositions(db);
      if (numFilter != numTotal)
         countText.setText(String.format(Locale.ENGLISH, "%d / %d", numFilter, numTotal));
      else
         countText.setText(String.format(Locale.ENGLISH, "%d", numFilter));
   }

   // ******************************************************************
   
   private class GetLocationClickListener implements View.OnClickListener {
      /**
       * Opens GetNewPosActivity with GetLoc true and the reference name, reference flag, map
       * choice and last coordinates. The result comes back to the host activity's onActivityResult
       * under request code 123. Unlike the add button, it needs no categories to exist.
       */
      public void onClick(View view) {
         final Intent intent = new Intent(activity, GetNewPosActivity.class);
         intent.putExtra("GetLoc", true);
         intent.putExtra("RefName", MainActivity.refName);
         intent.putExtra("UseRef", MainActivity.useRef);
         intent.putExtra("GoogleMaps", MainActivity.useGoogleMaps);
         intent.putExtra("LastLat", MainActivity.lastLatitude);
         intent.putExtra("LastLng", MainActivity.lastLongitude);
         activity.startActivityForResult(intent, 123);
      }
   }
   
   private class GpsAddClickListener implements View.OnClickListener {
      public void onClick(View view) {
         
         // A new position needs a category, so the add screen opens only when at least one
         // category exists; otherwise a catfirst toast is shown.
         if (GpsDiaryDbHelper.countCategories(MainActivity.database) != 0) {
            final Intent intent = new Intent(activity, GetNewPosActivity.class);
            // Same extras and request code as the get-location button, but GetLoc false tells
            // GetNewPosActivity which of the two flows to run.
            intent.putExtra("GetLoc", false);
            intent.putExtra("RefName", MainActivity.refName);
            intent.putExtra("UseRef", MainActivity.useRef);
            intent.putExtra("GoogleMaps", MainActivity.useGoogleMaps);
            intent.putExtra("LastLat", MainActivity.lastLatitude);
            intent.putExtra("LastLng", MainActivity.lastLongitude);
            activity.startActivityForResult(intent, 123);
         } else {
            Toast.makeText(context, R.string.catfirst, Toast.LENGTH_LONG).show();
         }
      }
   }

   private class FilterClickListener implements View.OnClickListener {
      /**
       * The button toggles: with a filter active it clears it, and otherwise it asks for filter
       * text.
       */
      public void onClick(View view) {
         
         // Remove filter
         if (MainActivity.filterText != null) {
            // Passing "" makes refreshList store a null filter. The call goes through
            // tabsFragment.locationsPage, so nothing refreshes while that reference is null.
            if (MainActivity.tabsFragment.locationsPage != null)
               MainActivity.tabsFragment.locationsPage.refreshList(MainActivity.database, "", false);
         }
         // Add filter
         else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final EditText filterEdit = new EditText(context);
            filterEdit.setText("");
            filterEdit.setPadding(25, 25, 25, 25);
            DialogUtils.addSanitizingWatcher(filterEdit);
            builder.setTitle(R.string.filtertitle)
               .setView(filterEdit)
               .setPositiveButton(R.string.filterok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                                 
                     // "%" is stripped because LIKE treats it as a wildcard and buildLocationQuery
                     // already wraps the text in "%"; input "50%" becomes "50".
                     String filterText = filterEdit.getText().toString().replace("%", "");
               
                     // This dialog always requests text mode (false), never the exact category
                     // match.
                     if (!filterText.equals("")) {
                        if (MainActivity.tabsFragment.locationsPage != null)
                           MainActivity.tabsFragment.locationsPage.refreshList(MainActivity.database, filterText, false);
                     } else {
                        // Reached when the input is empty after stripping, for example "%%". No
                        // filter was active in this branch, so the refresh only reruns the
                        // unfiltered query.
                        if (MainActivity.tabsFragment.locationsPage != null)
                           MainActivity.tabsFragment.locationsPage.refreshList(MainActivity.database, "", false);
                     }
                  }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                  // Cancelling likewise reruns the unfiltered query before closing the dialog.
                  public void onClick(DialogInterface dialog, int id) {
                     if (MainActivity.tabsFragment.locationsPage != null)
                        MainActivity.tabsFragment.locationsPage.refreshList(MainActivity.database, "", false);
                     dialog.dismiss();
                  }
               });
            // Create the alert dialog and show it
            builder.create().show();
         }
      }
   }
   
   private class ManualAddClickListener implements View.OnClickListener {
      public void onClick(View view) {
         // Add mode ignores the row id, so 0 is only a placeholder argument here.
         showLocationDialog(true, 0);
      }
   }
   
   private class LocationItemClickListener implements AdapterView.OnItemClickListener {
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
         // The id passed here is the _id column of the clicked row, which CursorAdapter supplies
         // as the item id.
         showLocationOnMap(context, id);
      }
   }
   
   private class LocationsAdapter extends SimpleCursorAdapter {

      LocationsAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
         super(context, layout, cursor, from, to, flags);
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {

         // Each inflated row caches its five text views in a holder stored as the view's tag, so
         // bindView on recycled rows skips findViewById.
         LocationViewHolder viewHolder = new LocationViewHolder();

         LayoutInflater inflater = LayoutInflater.from(context);
         View v = inflater.inflate(R.layout.edit_locs_line, parent, false);

         viewHolder.catNameView = v.findViewById(R.id.txtOneEditLocLineCatName);
         viewHolder.locNameView = v.findViewById(R.id.txtOneEditLocLineLocName);
         viewHolder.countView = v.findViewById(R.id.txtOneEditLocLineCount);
         viewHolder.distView = v.findViewById(R.id.txtOneEditLocLineDist);
         viewHolder.coordView = v.findViewById(R.id.txtOneEditLocLineCoor);

         v.setTag(viewHolder);
         return v;
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {

         // Indexes 3 and 4 are Lat and Lng in the column order from buildLocationQuery.
         double coordLat = cursor.getDouble(3);
         double coordLng = cursor.getDouble(4);

         GpsCoordinate coord = new GpsCoordinate(coordLat, coordLng);
         // Distance is recomputed on every bind from the same point the ORDER BY used, so after
         // the reference changes a refresh updates both the order and the shown distances.
         double dist = GpsCoordinate.distanceKm(coord,
               MainActivity.useRef ?
                     new GpsCoordinate(MainActivity.refLatitude, MainActivity.refLongitude) :
                     new GpsCoordinate(MainActivity.lastLatitude, MainActivity.lastLongitude));

         LocationViewHolder viewHolder = (LocationViewHolder) view.getTag();

         // Fill values of entry line
         viewHolder.catNameView.setText(cursor.getString(1));
         // Used is an integer column; getString returns it as text, so "3" appears for three
         // entries.
         viewHolder.countView.setText(cursor.getString(2));

         // Miles are kilometres divided by 1.609344, so 10 km shows as "6.21 mi".
         if (MainActivity.useKilometers)
            viewHolder.distView.setText(String.format(Locale.ENGLISH, "%.2f km", dist));
         else
            viewHolder.distView.setText(String.format(Locale.ENGLISH, "%.2f mi", dist / 1.609344));

         viewHolder.coordView.setText(coord.toString());
         viewHolder.locNameView.setText(cursor.getString(5));
      }

      /**
       * All rows share one layout, so the list has a single view type with the fixed type number
       * 0.
       */
      @Override
      public int getViewTypeCount() { return 1; }
      @Override
      public int getItemViewType(int pos) { return 0;  }
   }

   private class LocationViewHolder {

      TextView catNameView;
      TextView locNameView;
      TextView countView;
      TextView distView;
      TextView coordView;
   }
   
   // ******************************************************************
   
   public View createView(Activity activity, Context context, ViewGroup viewGroup) {
      
      // Stored first, because the listeners wired below and later dialogs and context menus all
      // use these two references.
      this.context = context;
      this.activity = activity;

      LayoutInflater inflater = activity.getLayoutInflater();
      View tabView = inflater.inflate(R.layout.pager_locs, viewGroup, false);

      // init the form widgets
      ListView listview = tabView.findViewById(R.id.lstLocs);
      countText = tabView.findViewById(R.id.txtLocCnt);
      addButton = tabView.findViewById(R.id.imageButtonAdd);
      manualButton = tabView.findViewById(R.id.imageButtonManual);
      getLocButton = tabView.findViewById(R.id.imageButtonGetLoc);
      filterButton = tabView.findViewById(R.id.imageButtonFilter);
      
      // bindView fills every field itself by cursor index; these arrays only match the adapter's
      // constructor signature with the row's columns and views.
      String[] from = { "CatName", "Used", "Lat", "Lng", "PosName" };
      int[] to = { R.id.txtOneEditLocLineCatName, R.id.txtOneEditLocLineCount, R.id.txtOneEditLocLineCoor, R.id.txtOneEditLocLineDist, R.id.txtOneEditLocLineLocName};
      
      // The adapter starts with no cursor, and rows appear at the first refreshList.
      adapter = new LocationsAdapter(context, R.layout.edit_locs_line, null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
      // A tap opens the position on the map; a long press opens the context menu registered just
      // below.
      listview.setOnItemClickListener(new LocationItemClickListener());
      listview.setAdapter(adapter);
      // The menu is built by onCreateContextMenu and handled by onContextItemSelected in this
      // class.
      registerForContextMenu(listview);
      
      addButton.setOnClickListener(new GpsAddClickListener());
      manualButton.setOnClickListener(new ManualAddClickListener());
      getLocButton.setOnClickListener(new GetLocationClickListener());
      filterButton.setOnClickListener(new FilterClickListener());
      
      // Without location permission both location-based buttons are hidden, while manual add and
      // filter stay usable. INVISIBLE keeps their space, so the layout does not shift.
      if (MainActivity.hasLocationPermission) {
         getLocButton.setVisibility(View.VISIBLE);
         addButton.setVisibility(View.VISIBLE);
      } else {
         getLocButton.setVisibility(View.INVISIBLE);
         addButton.setVisibility(View.INVISIBLE);
      }

      // ----------------------------------------------- Load database data -
      
      if (MainActivity.tabsFragment.locationsPage != null)
         MainActivity.tabsFragment.locationsPage.refreshList(MainActivity.database, null, false);
      
      // Before returning, the list was loaded through tabsFragment.locationsPage with a null
      // filter, which keeps any stored filter.
      return tabView;
   }
   
   // ******************************************************************
      
   public void releaseListeners() {
      // The static button fields keep their views beyond this page; the listeners are inner
      // classes holding this page, so clearing them releases that reference.
      addButton.setOnClickListener(null);
      getLocButton.setOnClickListener(null);
      filterButton.setOnClickListener(null);
      manualButton.setOnClickListener(null);
   }
   
   // ******************************************************************
   
   public static void shareLocation(Context context, long position) {
      // The position's name and coordinates are read by row id, and coordinates are formatted with
      // six decimals and a decimal point so the link is valid.
      final GpsCoordinate coord = GpsDiaryDbHelper.getPositionLatLng(MainActivity.database, position);
      String latitude = String.format(Locale.ENGLISH, "%.6f", coord.getLatitude());
      String longitude = String.format(Locale.ENGLISH, "%.6f", coord.getLongitude());
      String url;
      if (MainActivity.useGoogleMaps)
      {
         // "%2C" is a URL-encoded comma between the values; only the %LAT% and %LNG% tokens are
         // replaced, so 48.137154 and 11.576124 give "query=48.137154%2C11.576124".
         url = "https://www.google.com/maps/search/?api=1&query=%LAT%%2C%LNG%";
      }
      else
      {
         // Each token appears twice here, once as marker parameters and once in the zoom-19 map
         // fragment; String.replace substitutes every occurrence.
         url = "https://www.openstreetmap.org/?mlat=%LAT%&mlon=%LNG%#map=19/%LAT%/%LNG%";
      }
      url = url.replace("%LAT%", latitude);
      url = url.replace("%LNG%", longitude);
      // Shares the link as plain text, with the position name as subject, through the system share
      // chooser.
      final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
      final String posName = GpsDiaryDbHelper.getPositionName(MainActivity.database, position);
      shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, posName);
      shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
      shareIntent.setType("text/plain");
      // Failures such as no app handling the intent are only printed, with no message to the user.
      try {
         context.startActivity(shareIntent);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   public static void showLocationOnMap(Context context, long position) {
      
      // Builds the same Google Maps or OpenStreetMap link as shareLocation, but opens it directly
      // with ACTION_VIEW.
      final GpsCoordinate coord = GpsDiaryDbHelper.getPositionLatLng(MainActivity.database, position);
      String latitude = String.format(Locale.ENGLISH, "%.6f", coord.getLatitude());
      String longitude = String.format(Locale.ENGLISH, "%.6f", coord.getLongitude());
      String url;
      if (MainActivity.useGoogleMaps)
      {
         url = "https://www.google.com/maps/search/?api=1&query=%LAT%%2C%LNG%";
      }
      else
      {
         url = "https://www.openstreetmap.org/?mlat=%LAT%&mlon=%LNG%#map=19/%LAT%/%LNG%";
      }
      url = url.replace("%LAT%", latitude);
      url = url.replace("%LNG%", longitude);
      final Intent nav = new Intent(Intent.ACTION_VIEW);
      nav.setData(Uri.parse(url));
      
      try {
         context.startActivity(nav);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   // ******************************************************************
   
   public void showLocationDialog(final boolean addLocation, final long rowid) {
      
      // Add mode shows category, latitude, longitude and name; edit mode shows only category and
      // name, prefilled from the row, so an existing position's coordinates cannot change here.
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      final ScrollView scroll = new ScrollView(context);
      LinearLayout layout = new LinearLayout(context);
      
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setPadding(25, 25, 25, 25);
      
      // Label for category spinner
      final TextView labelCategory = new TextView(context);
      labelCategory.setText(R.string.category);
      labelCategory.setPadding(15, 0, 15, 0);
      layout.addView(labelCategory);
        
      // Init category spinner, retrieve categories from db
      final Spinner catSpinner = new Spinner(context);
      
      String[] spinnerFrom = { "CatName" };
      int[] spinnerTo = { android.R.id.text1 };
      // The _id column lets the cursor adapter work and makes getSelectedItemId return the chosen
      // category's Cat _id.
      Cursor c = MainActivity.database.rawQuery("SELECT _id, CatName FROM Cat ORDER BY CatName;", null);
      SimpleCursorAdapter catSpinnerAdapter = new SimpleCursorAdapter(context,
              android.R.layout.simple_spinner_item, c, spinnerFrom, spinnerTo, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
      catSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      catSpinner.setAdapter(catSpinnerAdapter);
      
      // Find and set current category if we are editing
      if (!addLocation) {
         // Edit mode preselects the first category whose name equals the position's category name;
         // if none matches, the spinner stays on the first item.
         for (int i = 0; i < catSpinnerAdapter.getCount(); i++)
         {
            if (((Cursor) catSpinner.getItemAtPosition(i)).getString(1).equals(GpsDiaryDbHelper.getPositionCategoryName(
                  MainActivity.database, rowid)))
            {
               catSpinner.setSelection(i);
               break;
            }
         }
      }
      layout.addView(catSpinner);
      
      // Manually add latitude and longitude
      EditText latitudeEdit = null, longitudeEdit = null;
      if (addLocation) {
         final TextView labelLatitude = new TextView(context);
         labelLatitude.setText(R.string.latitude);
         labelLatitude.setPadding(15, 25, 15, 0);
         layout.addView(labelLatitude);
         latitudeEdit = new EditText(context);
         latitudeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | 
                                   InputType.TYPE_NUMBER_FLAG_DECIMAL |
                                   InputType.TYPE_NUMBER_FLAG_SIGNED);
         // Prefilled with the last known position in English format, so Double.parseDouble can
         // read the decimal point back unchanged.
         latitudeEdit.setText(String.format(Locale.ENGLISH, "%.6f", MainActivity.lastLatitude));
         latitudeEdit.setPadding(15, 0, 15, 0);
         layout.addView(latitudeEdit);
         final TextView labelLongitude = new TextView(context);
         labelLongitude.setText(R.string.longtude);
         labelLongitude.setPadding(15, 25, 15, 0);
         layout.addView(labelLongitude);
         longitudeEdit = new EditText(context);
         longitudeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | 
                               InputType.TYPE_NUMBER_FLAG_DECIMAL |
                               InputType.TYPE_NUMBER_FLAG_SIGNED);
         longitudeEdit.setText(String.format(Locale.ENGLISH, "%.6f", MainActivity.lastLongitude));
         longitudeEdit.setPadding(15, 0, 15, 0);
         layout.addView(longitudeEdit);
      }
      final TextView labelName = new TextView(context);
      labelName.setText (R.string.name);
      labelName.setPadding(15, 25, 15, 0);
      layout.addView(labelName);
      final EditText nameEdit = new EditText(context);
      
      // Read values from db to edit
      if (!addLocation) {
         // Edit mode starts from the stored name; add mode starts empty.
         nameEdit.setText(GpsDiaryDbHelper.getPositionName(MainActivity.database, rowid));
      } else {
         nameEdit.setText("");
      }

      nameEdit.setPadding(15, 0, 15, 0);
      DialogUtils.addSanitizingWatcher(nameEdit);
      layout.addView(nameEdit);
      
      // Final copies, because the anonymous click listener can only capture effectively final
      // variables and latitudeEdit is assigned after its declaration.
      final EditText latitudeEditText = latitudeEdit;
      final EditText longitudeEditText = longitudeEdit;
      final int title = addLocation ? R.string.manual_add : R.string.editloc;
      scroll.addView(layout);
      
      builder.setTitle(title)
             .setView(scroll)
             .setPositiveButton(R.string.save, null)  // OnClickListener added later
             .setNegativeButton(R.string.cancel, null);
      final AlertDialog dialog = builder.create();
      // The category cursor backs the spinner only while the dialog is open.
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
         @Override
         public void onDismiss(DialogInterface dismissed) {
            // Closing the spinner's cursor on dismiss covers save, cancel and back alike.
            c.close();
         }
      });
      dialog.show();
      // getButton returns the button only after show, so this order is required; the handler calls
      // dismiss itself, only on success.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
         
         @Override
         public void onClick(View v) {
            // -1000 is out of range, so unparseable text fails the checks below: "abc" as latitude
            // leaves -1000 and shows latwrong.
            double latitude = -1000, longitude = -1000;
            String posName = nameEdit.getText().toString().trim();
      
            if (addLocation) {
               try {
                  latitude = Double.parseDouble(latitudeEditText.getText().toString());
               } catch (NumberFormatException e) {}
               try {
                  longitude = Double.parseDouble(longitudeEditText.getText().toString());
               } catch (NumberFormatException e) {}
               // Bounds are inclusive: 90.0 is accepted and 90.1 is rejected; latitude is checked
               // before longitude, so only one toast appears.
               if (latitude < -90.0 || latitude > 90.0) {
                  Toast.makeText(context, R.string.latwrong, Toast.LENGTH_LONG).show();
               }
               else if (longitude < -180.0 || longitude > 180.0) {
                  Toast.makeText(context, R.string.longwrong, Toast.LENGTH_LONG).show();
               } else {
                  // An empty or all-space name is rejected, since the text is trimmed first.
                  if (posName.equals(""))
                     Toast.makeText(context, R.string.locempty, Toast.LENGTH_LONG).show();
                  else {
                     // Add position to db
                     if (GpsDiaryDbHelper.insertPosition(MainActivity.database,
                           catSpinner.getSelectedItemId(), latitude, longitude, posName) != -1) {
                        // Use new position as current location
                        MainActivity.lastLatitude = latitude;
                        MainActivity.lastLongitude = longitude;
                        // Clearing useRef makes the next sort and distances centre on the newly
                        // added point instead of the stored reference.
                        MainActivity.useRef = false;
                        // A null filter keeps any active filter, so the new position may be hidden
                        // by it.
                        if (MainActivity.tabsFragment.locationsPage != null)
                           MainActivity.tabsFragment.locationsPage.refreshList(MainActivity.database, null, false);
                        if (MainActivity.tabsFragment.categoriesPage != null)
                           MainActivity.tabsFragment.categoriesPage.refresh(MainActivity.database);
                        // A -1 result skips this and shows already_loc, leaving the dialog open
                        // for correction.
                        dialog.dismiss();
                     }
                     else
                        Toast.makeText(context, R.string.already_loc, Toast.LENGTH_LONG).show();
                  }
               }
            }
            else {
               // Only the name and category are updated; an empty name keeps the dialog open with
               // locempty.
               if (posName.equals ("")) {
                  Toast.makeText(context, R.string.locempty, Toast.LENGTH_LONG).show();
               }
               else {
                  // Update position, then refresh the dependent lists
                  long retval = GpsDiaryDbHelper.updatePosition(MainActivity.database, rowid,
                        posName, catSpinner.getSelectedItemId());
                  // On -1 the dialog stays open with already_loc. Otherwise the category, location
                  // and entry lists all refresh, since each shows names or counts that depend on
                  // this row.
                  if (retval != -1) {
                     // Refresh category list showing number of entries
                     if (MainActivity.tabsFragment.categoriesPage != null)
                        MainActivity.tabsFragment.categoriesPage.refresh(MainActivity.database);
                     // Refresh location list showing names and category names
                     if (MainActivity.tabsFragment.locationsPage != null)
                        MainActivity.tabsFragment.locationsPage.refreshList(MainActivity.database, null, false);
                     // Refresh entry list showing location name
                     if (MainActivity.tabsFragment.entriesPage != null)
                        MainActivity.tabsFragment.entriesPage.refreshList(MainActivity.database, null, 0);
                     dialog.dismiss();
                  }
                  else {
                     Toast.makeText(context, R.string.already_loc, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
      });      
   }
   
   // ******************************************************************

   @Override
   public boolean onContextItemSelected(MenuItem item) {

      // Get database row id used by position
      final AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      // itemInfo.id is the _id of the long-pressed row, supplied by the cursor adapter.
      final long rowid = itemInfo.id;
      
      switch (item.getItemId()) {
         case R.id.action_setref:
            // The reference gets the position's name and coordinates, and useRef makes it the sort
            // and distance centre.
            MainActivity.refName = GpsDiaryDbHelper.getPositionName(MainActivity.database, rowid);
            MainActivity.refLatitude = GpsDiaryDbHelper.getPositionLat(MainActivity.database, rowid);
            MainActivity.refLongitude = GpsDiaryDbHelper.getPositionLng(MainActivity.database, rowid);
            MainActivity.useRef = true;
            // The refresh reorders the list around the new reference and recomputes each row's
            // distance.
            if (MainActivity.tabsFragment.locationsPage != null)
               MainActivity.tabsFragment.locationsPage.refreshList(MainActivity.database, null, false);
            return true;
        
         case R.id.action_show:
            showLocationOnMap(context, rowid);
            return true;
            
         case R.id.action_share:
            shareLocation(context, rowid);
            return true;
            
         case R.id.action_edit: 
            showLocationDialog(false, rowid);
            return true;
            
         case R.id.action_showuseloc:
            // Filters the entries tab by this position's name with mode 2, then switches the pager
            // to page index 3; the page switch happens even when entriesPage is null.
            if (MainActivity.tabsFragment.entriesPage != null)
               MainActivity.tabsFragment.entriesPage.refreshList(
                     MainActivity.database, GpsDiaryDbHelper.getPositionName(MainActivity.database, rowid), 2);
            MainActivity.tabsFragment.viewPager.setCurrentItem(3);
            return true;

         case R.id.action_delete:
            // The entry count is checked again here as well as when the menu is built; a position
            // still used by entries only gets a locused toast.
            if (GpsDiaryDbHelper.countEntriesAtPosition(MainActivity.database, rowid) == 0) {
               final AlertDialog.Builder builder = new AlertDialog.Builder(context);
               builder.setTitle(R.string.delete)
                  .setMessage(R.string.deleteloc)
                  .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        // rowid is a long, so the clause reads like "_id=42"; both lists refresh
                        // because each shows this position or its category's count.
                        MainActivity.database.delete("Pos", "_id=" + rowid, null);
                        // Refresh list showing names and category names
                        if (MainActivity.tabsFragment.locationsPage != null)
                           MainActivity.tabsFragment.locationsPage.refreshList(MainActivity.database, null, false);
                        // Refresh category list showing category position count
                        if (MainActivity.tabsFragment.categoriesPage != null)
                           MainActivity.tabsFragment.categoriesPage.refresh(MainActivity.database);
                     }
                  })
                  .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                     }
                  });
               // Create the alert dialog and show it
               builder.create().show();
            } else {
               Toast.makeText(context, R.string.locused, Toast.LENGTH_LONG).show();
            }
            return true;
         default:
            // Other items go to the default handling.
            return super.onContextItemSelected(item);
      }
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      // Only the locations list gets this menu.
      if (view.getId() == R.id.lstLocs) {
         final MenuInflater inflater = activity.getMenuInflater();
          inflater.inflate(R.menu.locs_menu, menu);
          final AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
          // Delete is enabled only for unused positions and the show-uses item only for used ones,
          // so exactly one of the two is enabled for any row.
          menu.findItem(R.id.action_delete).setEnabled(GpsDiaryDbHelper.countEntriesAtPosition(
                MainActivity.database, itemInfo.id) == 0);
          menu.findItem(R.id.action_showuseloc).setEnabled(GpsDiaryDbHelper.countEntriesAtPosition(
                MainActivity.database, itemInfo.id) != 0);
      }
      super.onCreateContextMenu(menu, view, menuInfo);   
   }
}
