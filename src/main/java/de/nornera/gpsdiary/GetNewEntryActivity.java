package de.nornera.gpsdiary;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import dialogs.DialogUtils;
import de.nornera.gpsdiary.pro.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GetNewEntryActivity extends Activity {

    // The (writable) database
    private SQLiteDatabase database;
	
    // Variables for the entry's tuple.
	private Spinner positionSpinner;

	// Variables for view controls
	private TextView dateText;
	private TextView timeText;
	private EditText entryEditText;

	private ImageView dateImage;
	private ImageView timeImage;
	private Button saveButton;
    private Button copyLocButton;

    // A date from which we have the year, month and day.
	private int year;
	private int month;
	private int day;

	// A time for which we have the hour and minute.
	private int hour;
	private int minute;

	/**
	 * Updates the date text after (potential) changes of the year/month/day.
	 */
	private void updateDateText() {
		// The deprecated Date constructor wants years since 1900 and a 0-based month, while the
		// month field is kept 1-based.
		Date entryDate = new Date(this.year - 1900, this.month - 1, this.day, this.hour,
				this.minute);
		DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM); 
		String dateLabel = df.format(entryDate);
		dateText.setText(dateLabel);
	}

	/**
	 * Updates the time text after (potential) changes of the hour/minute.
	 */
	private void updateTimeText() {
		Date entryTime = new Date(this.year - 1900, this.month - 1, this.day, this.hour,
				this.minute);
		DateFormat tf = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
		String timeLabel = tf.format(entryTime);
		timeText.setText(timeLabel);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_new_entry);
		
        // Open database connection
		SQLiteOpenHelper helper = new GpsDiaryDbHelper(this);
		database = helper.getWritableDatabase();
        // Init controls
		positionSpinner = findViewById(R.id.spnPosId);
		dateText = findViewById(R.id.txtDate);
		timeText = findViewById(R.id.txtTime);
		entryEditText = findViewById(R.id.edtEntryId);
		dateImage = findViewById(R.id.imgDate);
		timeImage = findViewById(R.id.imgTime);
		saveButton = findViewById(R.id.btnSaveEntryId);
        copyLocButton = findViewById(R.id.btnCopyLoc);

		//
		// Fill the positionSpinner
		//
		// Set the Spinners datasource to the locations table
		String[] from = { "PosName" };
		int[] to = { android.R.id.text1 };
		String sql = LocationsPage.buildLocationQuery(null, false);
		Cursor c = database.rawQuery(sql, null);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, c, from, to,
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		positionSpinner.setAdapter(adapter);

		// Init date and time
		// Determine now, rounded to the nearest 15-minute mark.
		Calendar cal = Calendar.getInstance();
		// The activity may have been opened to edit an existing entry
		// or to create a new entry.
		Intent intent = getIntent();
		long entryId = intent.getLongExtra("EntryId", 0);
		// Only an explicit -1 in the "EntryId" extra takes the new-entry branch; any other value,
		// including the default 0 when the extra is absent, is looked up as an existing entry.
		if (entryId != -1) {
			// Find the appropriate line in the table and set the values.
			long posId = GpsDiaryDbHelper.getEntryPositionId(database, entryId);

			// Set the position
			boolean found = false;
			// Column 0 of the location query must be the position id. The loop stops at the first
			// match; with no match the spinner keeps its default selection.
			for (int i = 0; i < adapter.getCount() && !found; ++i) {
				Cursor row = (Cursor) positionSpinner.getItemAtPosition(i);
				long rowPosId = row.getLong(0);
				if (rowPosId == posId) {
					found = true;
					positionSpinner.setSelection(i);
				}
			}

			// Set the time from the entry's datetime
			String datetime = GpsDiaryDbHelper.getEntryDate(database, entryId);
            // Relies on the stored text having the layout built in SaveEntryListener,
            // "yyyy-MM-ddTHH:mm:00": hour at characters 11-12, minute at 14-15.
            hour = Integer.parseInt(datetime.substring(11, 13));
            minute = Integer.parseInt(datetime.substring(14, 16));

			// Set the text
			entryEditText.setText(GpsDiaryDbHelper.getEntryText(database, entryId));

		} else {
			// entryId == -1 means: the entry does not already exist in the database.
			minute = cal.get(Calendar.MINUTE);
			// Rounds to the nearest quarter hour: 37 gives remainder 7 and rounds down to 30; 38
			// gives 8 and adds 7 to reach 45; 53 adds 7 and carries into the next hour.
			minute = minute % 15;
            // If greater than 7, round up to next 15-minute, else round down.
			if (minute >= 8) {
				// Calendar.add carries over hour, day, month and year, so the date read below
				// already reflects a rollover past midnight.
				cal.add(Calendar.MINUTE, 15 - minute);
			} else {
				cal.add(Calendar.MINUTE, -minute);
			}
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			// Set the text
			entryEditText.setText("");
		}
		DialogUtils.addSanitizingWatcher(entryEditText);
		
        // The date also has to be kept in YEAR,MONTH,DAY format for later save operations
		// to the database.
		year = cal.get(Calendar.YEAR);
		// Calendar field months start at 0
		month = 1 + cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DATE);

		// Set date
		updateDateText();
		// Set time
		updateTimeText();
        // On Android P and later, request focus for the edit text.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
	       entryEditText.requestFocus();
	    }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The spinner's cursor reads through this connection, so both stay open until the activity
		// is destroyed.
		((SimpleCursorAdapter) positionSpinner.getAdapter()).getCursor().close();
		database.close();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Listeners
		dateText.setOnClickListener(new DateClickListener());
		dateImage.setOnClickListener(new DateClickListener());
		timeText.setOnClickListener(new TimeClickListener());
		timeImage.setOnClickListener(new TimeClickListener());
		saveButton.setOnClickListener(new SaveEntryListener());
        copyLocButton.setOnClickListener(new CopyLocationListener());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Listeners
		dateText.setOnClickListener(null);
		dateImage.setOnClickListener(null);
		timeText.setOnClickListener(null);
		timeImage.setOnClickListener(null);
		saveButton.setOnClickListener(null);
        copyLocButton.setOnClickListener(null);
	}

	/**
	 * Reacts to click events on timeText and timeImage. Pops up the Time Picker
	 */
	private class TimeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int newMinute) {
					hour = hourOfDay;
					minute = newMinute;
					updateTimeText();
				}
			};

			// The last argument selects the 24-hour picker.
			TimePickerDialog timePickerDialog = new TimePickerDialog(GetNewEntryActivity.this, timeSetListener, hour, minute,
					true);
			timePickerDialog.show();
		}
	}

	/**
	 * Reacts to click events on dateText and dateImage. Pops up the Date Picker
	 */
	private class DateClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			DatePickerDialog.OnDateSetListener dateSetListener;
			

			// Remember whether onDateSet was already called, so that only the first
			// invocation is applied.
			dateSetListener = new DatePickerDialog.OnDateSetListener() {
				// A new listener is built for every click, so this flag only suppresses repeated
				// callbacks from the same dialog.
				boolean dateSetDone = false;
				
				@Override
				public void onDateSet(DatePicker view, int newYear, int newMonth,
						int dayOfMonth) {
					if (!dateSetDone) {
						dateSetDone = true;
						// Update the "instance variables" for day, month and year and update
						// the date text.
						year = newYear;
						// Calendar field months start at 0
						month = 1 + newMonth;
						day = dayOfMonth;
						// Set new date
						updateDateText();
					}
				}
			};

			DatePickerDialog datePickerDialog = new DatePickerDialog(GetNewEntryActivity.this, dateSetListener, year,
					month - 1, day);
			// Show the datePickerDialog.
			datePickerDialog.show();
		}
	}

	/**
	 * Listener for clicks on SaveEntry button.
	 */
	private class SaveEntryListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			long posId = positionSpinner.getSelectedItemId();
			// Construct datetime, suitable for database insertion
			String date = String.format(Locale.ENGLISH, "%04d-%02d-%02dT%02d:%02d:00", year, month, day,
					hour, minute);

			// Check if inputs are correct.
			String entryText = entryEditText.getText().toString().trim();

			// Text is trimmed first, so whitespace-only input counts as empty and is not saved.
			if (!entryText.equals("")) {
				GpsDiaryDbHelper.insertEntry(database, posId, date, entryText);
				GetNewEntryActivity.this.finish();
			} else {
				Toast t = Toast.makeText(getApplicationContext(),
						R.string.entryempty,
						Toast.LENGTH_LONG);
				t.show();
			}
		}
	}
   private class CopyLocationListener implements View.OnClickListener {
       @Override
       public void onClick(View v) {
           // Get the selected position.
           long posId = positionSpinner.getSelectedItemId();
           // Get the position name.
           String posName = GpsDiaryDbHelper.getPositionName(database, posId);
           // Put the position name into the text field.
           entryEditText.setText(posName);
       }
   }
}
