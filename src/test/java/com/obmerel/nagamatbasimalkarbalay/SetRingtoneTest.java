/*
 * Runs the ringtone, notification and alarm choices (context groups 1 to 3) through the storage
 * and write-settings permission steps up to SetRingtoneService, then checks the service's result.
 * The grant helper sets both permissions before a choice is made. answerStorageRequest and
 * openWriteSettings then answer the prompts the app shows, and pump lets the service run. Success
 * is confirmed by one RINGTONE_SET broadcast, the copied file, one MediaStore insert and the new
 * default sound; refusals must leave all of these untouched.
 */
package com.obmerel.nagamatbasimalkarbalay;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Context groups 1 to 3 through the permission flows to SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String PREFIX = "com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Launched again for each test in setUp, before the receiver is registered.
     */
    private Host host;

    @Before
    public void setUp() {
        // Storage is mounted by default, so only the test that removes it sees the no-storage
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Host.launch(null);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // The filter lists CATEGORY_DEFAULT, but an intent with no category still matches
                // it, so such broadcasts are recorded as "no category" and fail the comparisons.
                broadcasts.add(intent.hasCategory(Intent.CATEGORY_DEFAULT) ? intent.getAction().substring(PREFIX.length()) : "no category");
            }
        }, filter);
    }

    /**
     * A false storage flag grants nothing and revokes nothing; the write-settings flag sets the
     * WRITE_SETTINGS app-op for this uid and package to allowed or errored.
     */
    private void grant(boolean storage, boolean writeSettings) {
        if (storage)
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the storage permission request the app made. */
    private void answerStorageRequest(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity()).getLastRequestedPermission();
        // The app must have asked for the storage permission and nothing else.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The grant is made before the callback, so a check of the permission that the app makes
        // after the result agrees with it.
        grant(granted, true);
        host.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.pump();
    }

    /** Confirms the write-settings dialog; returns the settings screen the app opened. */
    private ShadowActivity.IntentForResult openWriteSettings() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // The positive button has to open the system write-settings screen for a result;
        // receiveResult later answers that same intent.
        ShadowActivity.IntentForResult screen = shadowOf(host.activity()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        return screen;
    }

    /** The asset is copied to the folder of its kind, added to MediaStore and made the default. */
    private void assertSoundSet(int type, String folder, String asset, String flag) throws Exception {
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), asset);
        try (InputStream in = app.getAssets().open(asset)) {
            // The copy must match the asset byte for byte.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsBoolean(flag));
        // Id 1 is the row of the single insert, so the default sound of that type must point at
        // the file just added.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", getActualDefaultRingtoneUri(app, type).toString());
    }

    private void assertNothingSet(String toast) {
        assertEquals(List.of(), broadcasts);
        // The ringtone and alarm defaults are checked whatever the sound type, since neither must
        // change after a refusal.
        assertNull(getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        if (toast != null)
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneWithBothPermissionsHeld() throws Exception {
        grant(true, true);
        // context returns true here; position 0 is track1.mp3, and group 1 sets the ringtone.
        assertTrue(host.context(1, 0));
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.mp3", MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSoundAfterStoragePermissionGranted() throws Exception {
        grant(false, true);
        host.context(2, 1);
        // Nothing is set while the storage request is still unanswered.
        assertEquals(List.of(), broadcasts);
        answerStorageRequest(true);
        // Position 1 is track2.mp3, which goes to the notifications folder.
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track2.mp3", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmSoundAfterWriteSettingsGranted() throws Exception {
        grant(true, false);
        host.context(3, 0);
        ShadowActivity.IntentForResult screen = openWriteSettings();
        grant(true, true);
        // The settings screen returns RESULT_OK only after the app-op is allowed, as it would once
        // the user had switched it on.
        shadowOf(host.activity()).receiveResult(screen.intent, Activity.RESULT_OK, null);
        host.pump();
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track1.mp3", MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void refusalsStartNoService() {
        grant(true, true);
        // Position 3 is the live stream, which cannot be copied, so the alarm choice is refused
        // with a toast that names the sound type.
        host.context(3, 3);
        assertNothingSet(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)));

        // With no phone radio, the ringtone choice is refused with the Wi-Fi message.
        shadowOf(host.activity().getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.context(1, 0);
        assertNothingSet(app.getString(R.string.unable_to_set_ringtone_on_wifi));

        // With the storage unmounted, the choice is refused before any permission step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.context(3, 0);
        assertNothingSet(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)));
    }

    @Test
    public void refusedPermissionsSetNothing() {
        grant(false, true);
        host.context(1, 0);
        answerStorageRequest(false);
        assertNothingSet(null);

        // the write-settings screen returns without the grant
        grant(true, false);
        host.context(3, 0);
        // RESULT_CANCELED with the app-op still errored must set nothing.
        shadowOf(host.activity()).receiveResult(openWriteSettings().intent, Activity.RESULT_CANCELED, null);
        host.pump();
        assertNothingSet(null);
    }

    @Test
    public void failedCopyBroadcastsError() {
        grant(true, true);
        // a folder stands where the copy would be written
        File blocked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.mp3");
        // A folder at the target path makes the copy fail, so the service must send ERROR and must
        // not insert into MediaStore or change the default.
        assertTrue(blocked.mkdirs());
        host.context(1, 0);
        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(List.of(), shadowOf(app.getContentResolver()).getInsertStatements());
    }
}
