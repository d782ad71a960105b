/*
 * Runs MainActivity under Robolectric against the in-memory call log provider. The tests check the
 * initial date fields, the date picker, the exported file's name and contents, the inclusive date
 * range, the order of permission requests, and the error dialogs. Each test begins with start(),
 * which registers the provider and then builds the activity. The helpers seed call rows, grant
 * permissions, list the export folder, and read the newest alert dialog in the form "title:
 * message".
 */
package net.talberix.calllogexporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Registers the provider under the call_log authority, so that rows inserted by addCall
        // and the activity's own queries reach the same table.
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Inserts one call row. The date is in epoch milliseconds, the duration is in seconds, and the
     * type is one of the CallLog.Calls type constants.
     */
    private void addCall(String number, long date, long duration, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.TYPE, type);
        activity.getContentResolver().insert(Uri.parse("content://call_log/calls"), values);
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Lists the app's external files folder. A successful export leaves exactly one file there,
     * and each failing path leaves none.
     */
    private File[] exportedFiles() {
        return activity.getExternalFilesDir(null).listFiles();
    }

    /**
     * Joins the title and message as "title: message", the same shape the assertions build from
     * string resources.
     */
    private String latestDialogText() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        return dialog.getTitle() + ": " + dialog.getMessage();
    }

    @Test
    public void startShowsTheEpochAndToday() {
        // The From field starts at the epoch, new Date(0), and the To field starts at today, both
        // in the default date format.
        assertEquals(DateFormat.getDateInstance().format(new Date(0L)), activity.fromControl.getText().toString());
        assertEquals(DateFormat.getDateInstance().format(new Date()), activity.toControl.getText().toString());
    }

    @Test
    public void pickedDateLandsInItsField() {
        // Runs the same picker round trip for both fields, so each field is checked for its own
        // dialog.
        for (EditText field : new EditText[] { activity.fromControl, activity.toControl }) {
            field.performClick();
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateDate(2021, Calendar.MARCH, 14);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs any work the button click posted to the main looper before the field text is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(2021, Calendar.MARCH, 14).getTime()),
                    field.getText().toString());
        }
    }

    /**
     * Uses an Arabic (Egypt) locale so the test can check that the file name and timestamps still
     * use ASCII digits, since Java's \d matches only 0-9.
     */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void exportWritesTheCallLog() throws Exception {
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Drops the milliseconds, for example turning 1700000000123 into 1700000000000.
        long now = System.currentTimeMillis() / 1000 * 1000;
        addCall("+15550100", now, 5, CallLog.Calls.OUTGOING_TYPE);
        addCall("+15550101", 60_000L, 42, CallLog.Calls.INCOMING_TYPE);
        addCall("+15550102", 120_000L, 0, CallLog.Calls.MISSED_TYPE);
        activity.exportControl.performClick();

        File[] files = exportedFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("calllog-export_\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ\\.csv"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Rows come out in ascending date order even though "now" was inserted first. Every line
        // ends with a tab and there is no final newline. The four flags follow the type, so
        // INCOMING gives true,false,false,false. A date of 60_000 ms renders as
        // 1970-01-01T00:01:00Z.
        assertEquals("Date\tNumber\tDuration\tIncoming\tOutgoing\tRejected\tMissed\t"
                        + "\n1970-01-01T00:01:00Z\t+15550101\t42\ttrue\tfalse\tfalse\tfalse\t"
                        + "\n1970-01-01T00:02:00Z\t+15550102\t0\tfalse\tfalse\tfalse\ttrue\t"
                        + "\n" + iso.format(new Date(now)) + "\t+15550100\t5\tfalse\ttrue\tfalse\tfalse\t",
                new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
        // The message gets the row count, 3L, and the file's absolute path.
        assertEquals("Exported: " + activity.getString(R.string.exported_message, 3L, files[0].getAbsolutePath()),
                latestDialogText());
    }

    @Test
    public void exportHoldsTheCallsFromTheStartOfFromToTheEndOfTo() throws Exception {
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // These are local midnights. With From on March 30 and To on April 1, the export should
        // cover everything up to midnight of April 2, excluding that instant.
        long fromDay = new GregorianCalendar(2024, Calendar.MARCH, 30).getTimeInMillis();
        long toDay = new GregorianCalendar(2024, Calendar.APRIL, 1).getTimeInMillis();
        long endOfTo = new GregorianCalendar(2024, Calendar.APRIL, 2).getTimeInMillis();
        // The calls straddle both edges: one second before From is excluded, From itself is
        // included, one second before the end of To is included, and exactly the end of To is
        // excluded.
        addCall("before", fromDay - 1000, 1, CallLog.Calls.INCOMING_TYPE);
        addCall("first", fromDay, 1, CallLog.Calls.INCOMING_TYPE);
        addCall("last", endOfTo - 1000, 1, CallLog.Calls.INCOMING_TYPE);
        addCall("after", endOfTo, 1, CallLog.Calls.INCOMING_TYPE);
        activity.fromControl.setText(DateFormat.getDateInstance().format(new Date(fromDay)));
        // The extra second is lost, because the date format carries no time, so the field reads
        // April 1.
        activity.toControl.setText(DateFormat.getDateInstance().format(new Date(toDay + 1000)));
        activity.exportControl.performClick();

        File file = exportedFiles()[0];
        String[] rows = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
        // One header plus the two calls inside the range gives three lines, and column 1 holds the
        // number.
        assertEquals(3, rows.length);
        assertEquals("first", rows[1].split("\t")[1]);
        assertEquals("last", rows[2].split("\t")[1]);
        assertEquals("Exported: " + activity.getString(R.string.exported_message, 2L, file.getAbsolutePath()), latestDialogText());
    }

    @Test
    public void exportAsksForEachPermissionInTurn() {
        ShadowActivity shadow = shadowOf(activity);
        activity.exportControl.performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.READ_CALL_LOG }, request.requestedPermissions);
        grant(Manifest.permission.READ_CALL_LOG);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

        request = shadow.getLastRequestedPermission();
        // Only after the first permission is granted is WRITE_EXTERNAL_STORAGE requested, on its
        // own.
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(activity.getString(R.string.permissions_granted_title) + ": " + activity.getString(R.string.permission_granted_message),
                latestDialogText());
        // The granted dialog appears but no file exists, so granting the permissions does not
        // export by itself.
        assertEquals(0, exportedFiles().length);
    }

    @Test
    public void refusedPermissionShowsTheDeniedDialog() {
        // No permissions are granted here, so the click requests READ_CALL_LOG, and the request is
        // then refused.
        activity.exportControl.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(activity.getString(R.string.permissions_denied_title) + ": " + activity.getString(R.string.permission_denied_message),
                latestDialogText());
        assertEquals(0, exportedFiles().length);
    }

    @Test
    public void unparsableDateShowsItsDialogAndWritesNothing() {
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "yesterday" is not in the date format, so the export stops at the dialog before any file
        // is created.
        activity.toControl.setText("yesterday");
        activity.exportControl.performClick();
        assertEquals(activity.getString(R.string.unparsable_date_title) + ": " + activity.getString(R.string.unparsable_date_message),
                latestDialogText());
        assertEquals(0, exportedFiles().length);
    }

    @Test
    public void failedWriteShowsTheError() throws Exception {
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File directory = activity.getExternalFilesDir(null);
        // Replaces the export folder with a plain file of the same name, so creating the export
        // file inside it fails. Because && short-circuits, createNewFile runs only if the delete
        // succeeded.
        assertTrue(directory.delete() && directory.createNewFile());
        activity.exportControl.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title ends with the exception's reason and the message starts with the
        // exception class name.
        assertTrue(shadowOf(dialog).getTitle().toString().endsWith("(Not a directory)"));
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("java.io.FileNotFoundException"));
    }
}
