/*
 * Lets the user pick a From day and a To day and export the matching call-log entries as
 * tab-separated text into the app's external files directory. The two text fields hold dates in
 * the current locale's date format. Tapping a field opens a date picker that writes the chosen day
 * back into it, and the export button parses both fields and passes the range to export. Export
 * first checks the call-log and external-storage permissions; if one is missing it requests it and
 * returns, so the user presses export again once the prompts finish. All outcomes are reported
 * through alert dialogs.
 */
package net.talberix.calllogexporter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds the two date fields and the export button as fields so that listeners and export can read
 * them after onCreate has looked them up.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Callback through which pickDate hands the chosen day back to whichever field opened the
     * picker.
     */
    @FunctionalInterface
    private interface OnDateResult {
        void onDateResult(Date date);
    }

    EditText fromControl;
    EditText toControl;
    Button exportControl;
    /**
     * Registered in the field initializer because registerForActivityResult must run before the
     * activity reaches STARTED. Each launch asks for one permission. On a grant, the callback
     * either confirms that all are held or calls requestPermissions again for the next missing
     * one, so two missing permissions mean two prompts in a row.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {
                    if (result) {
                        if (hasAllPermissions()) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setCancelable(true)
                                    .setTitle(R.string.permissions_granted_title)
                                    .setMessage(R.string.permission_granted_message)
                                    .create().show();
                        } else {
                            requestPermissions();
                        }
                    } else {
                        // A denial ends the chain; the next export press asks again through
                        // requestPermissions.
                        new AlertDialog.Builder(MainActivity.this)
                                .setCancelable(true)
                                .setTitle(R.string.permissions_denied_title)
                                .setMessage(R.string.permission_denied_message)
                                .create().show();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fromControl = findViewById(R.id.editTextDateFrom);
        fromControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDate(new OnDateResult() {
                    @Override
                    public void onDateResult(Date date) {
                        fromControl.setText(toHuman(date));
                    }
                });
            }
        });
        // From defaults to the epoch day and To to today, so an untouched form covers the whole
        // log. toHuman keeps only the day, taken in the device time zone.
        fromControl.setText(toHuman(new Date(0L)));
        toControl = findViewById(R.id.editTextDateTo);
        toControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickDate(new OnDateResult() {
                    @Override
                    public void onDateResult(Date date) {
                        toControl.setText(toHuman(date));
                    }
                });
            }
        });
        toControl.setText(toHuman(new Date()));
        exportControl = findViewById(R.id.buttonExport);
        exportControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    File callLogDirectory = getExternalFilesDir(null);
                    // The name carries the current UTC time to the second, so each export gets its
                    // own file unless two run within the same second.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    File outputFile = new File(callLogDirectory, "calllog-export_" + dateFormat.format(new Date()) + ".csv");
                    // Both fields are parsed with the same locale format they were written in.
                    // Text that doesn't match throws ParseException, and no file is written.
                    export(parseHumanDate(fromControl.getText().toString()),
                            parseHumanDate(toControl.getText().toString()),
                            outputFile);
                } catch (ParseException e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(MainActivity.this)
                            .setCancelable(true)
                            .setTitle(R.string.unparsable_date_title)
                            .setMessage(R.string.unparsable_date_message)
                            .create().show();
                }
            }
        });
    }

    /**
     * Returns a new default-style date format for the current locale on each call. It keeps only
     * the day, and parsing with it yields midnight in the device time zone.
     */
    private DateFormat getHumanFormat() {
        return SimpleDateFormat.getDateInstance();
    }
    private Date parseHumanDate(String text) throws ParseException {
        return getHumanFormat().parse(text);
    }

    private String toHuman(Date date) {
        return getHumanFormat().format(date);
    }

    /**
     * Calendar.set keeps the current time of day, but that time is lost once the handler formats
     * the date as day-only text. The picker's month is zero-based, which is what Calendar.set
     * expects.
     */
    private void pickDate(OnDateResult handler) {
        DatePickerDialog dialog = new DatePickerDialog(this);
        dialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                handler.onDateResult(calendar.getTime());
            }
        });
        dialog.show();
    }

    /**
     * Export goes ahead only when both permissions are granted.
     */
    private boolean hasAllPermissions() {
        return checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Asks only for the first missing permission; the launcher callback moves on to the next one.
     * Does nothing when both are held.
     */
    protected void requestPermissions() {
        if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(Manifest.permission.READ_CALL_LOG);
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Writes the call-log entries whose DATE lies in [from, midnight after to), in ascending
     * order, one tab-separated row each. Without both permissions it only starts the request and
     * writes no file.
     */
    protected void export(Date from, Date to, File outputFile) {
        if (!hasAllPermissions()) {
            requestPermissions();
            return;
        }
        // In the call-log provider, DATE holds epoch milliseconds and DURATION holds seconds.
        String[] projection = new String[] { android.provider.CallLog.Calls._ID, android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.DATE, android.provider.CallLog.Calls.DURATION, android.provider.CallLog.Calls.TYPE };
        Uri baseUri = Uri.parse("content://call_log/calls");
        // The fields hold dates without a time, so the range ends at the midnight after the To day.
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        // Uses add so that month and year ends roll over. For example, To = 31 Jan gives end = 1
        // Feb 00:00 local, so every call on 31 Jan passes DATE < end.
        end.add(Calendar.DAY_OF_MONTH, 1);
        // The bounds are passed as selection arguments, in millisecond form, rather than written
        // into the where clause.
        Cursor cursor = getContentResolver().query(baseUri, projection,
                android.provider.CallLog.Calls.DATE + " >= ? AND " + android.provider.CallLog.Calls.DATE + " < ?",
                new String[] { String.valueOf(from.getTime()), String.valueOf(end.getTimeInMillis()) }, "DATE ASC");
        try {
            long counter = 0;
            // build output
            StringBuilder builder = new StringBuilder();
            // The header ends with a trailing tab, the same shape as each data row, so the columns
            // line up.
            builder.append("Date");
            builder.append("\t");
            builder.append("Number");
            builder.append("\t");
            builder.append("Duration");
            builder.append("\t");
            builder.append("Incoming");
            builder.append("\t");
            builder.append("Outgoing");
            builder.append("\t");
            builder.append("Rejected");
            builder.append("\t");
            builder.append("Missed");
            builder.append("\t");

            // Call times are written in UTC with a literal Z, whatever the device time zone and
            // locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT); // ISO8601
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            while (cursor.moveToNext()) {
                // Each row begins with a newline, so the file has no trailing newline and an empty
                // result leaves only the header.
                builder.append("\n");
                long date = cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE));
                builder.append(dateFormat.format(new Date(date)));
                builder.append("\t");
                builder.append(cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER)));
                builder.append("\t");
                builder.append(cursor.getLong(cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION)));
                builder.append("\t");
                // TYPE is split into four true/false columns. At most one is true, and any other
                // type value leaves all four false.
                builder.append(cursor.getInt(cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE)) == android.provider.CallLog.Calls.INCOMING_TYPE ? "true" : "false");
                builder.append("\t");
                builder.append(cursor.getInt(cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE)) == android.provider.CallLog.Calls.OUTGOING_TYPE ? "true" : "false");
                builder.append("\t");
                builder.append(cursor.getInt(cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE)) == android.provider.CallLog.Calls.REJECTED_TYPE ? "true" : "false");
                builder.append("\t");
                builder.append(cursor.getInt(cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE)) == android.provider.CallLog.Calls.MISSED_TYPE ? "true" : "false");
                builder.append("\t");
                // The row count is shown in the success dialog together with the file's absolute
                // path.
                counter++;
            }
            // Opening the stream replaces any existing file of that name. The whole text is
            // written as UTF-8 in a single write.
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)){
                outputStream.write(builder.toString().getBytes(StandardCharsets.UTF_8));
                new AlertDialog.Builder(MainActivity.this)
                        .setCancelable(true)
                        .setTitle(R.string.exported_title)
                        .setMessage(getString(R.string.exported_message, counter, outputFile.getAbsolutePath()))
                        .create().show();
            } catch (IOException e) {
                e.printStackTrace();
                // On a write failure, the dialog shows the exception message as its title and the
                // full stack trace as its body.
                new AlertDialog.Builder(MainActivity.this)
                        .setCancelable(true)
                        .setTitle(e.getMessage())
                        .setMessage(Log.getStackTraceString(e))
                        .create().show();
            }
        } finally {
            // Closes the cursor whether or not the write succeeded.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
