package com.obmerel.nagamatbasimalkarbalay;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 10: context groups 1 to 3 through the permission flows to SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String PREFIX = "com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Host.launch(null);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(PREFIX.length()) + intent.getCategories());
            }
        }, filter);
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The request the app made for the storage permission, answered as the person did. */
    private void answerStorageRequest(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity()).getLastRequestedPermission();
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        if (granted)
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        host.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.pump();
    }

    /** The track is copied to the folder of its kind, stored in MediaStore and made the default. */
    private void assertSoundSet(int type, String folder, String asset, String flag) throws Exception {
        assertEquals(Arrays.asList("RINGTONE_SET[android.intent.category.DEFAULT]"), broadcasts);
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), asset);
        try (InputStream in = app.getAssets().open(asset)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        ContentValues values = insert.getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsBoolean(flag));
        String uri = RingtoneManager.getActualDefaultRingtoneUri(app, type).toString();
        assertTrue(uri, uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    private void assertNothingSet(String toast) {
        assertTrue(broadcasts.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        if (toast != null)
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** Confirms the write-settings dialog; returns the settings screen the app opened. */
    private ShadowActivity.IntentForResult openWriteSettings() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        ShadowActivity.IntentForResult screen = shadowOf(host.activity()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        return screen;
    }

    @Test
    public void ringtoneWithBothPermissionsHeld() throws Exception {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertTrue(host.context(1, 0));
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.mp3", MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSoundAfterStoragePermissionGranted() throws Exception {
        canWriteSettings(true);
        host.context(2, 1);
        assertTrue(broadcasts.isEmpty());
        answerStorageRequest(true);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track2.mp3", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmSoundAfterWriteSettingsGranted() throws Exception {
        canWriteSettings(false);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        host.context(3, 0);
        ShadowActivity.IntentForResult screen = openWriteSettings();
        canWriteSettings(true);
        shadowOf(host.activity()).receiveResult(screen.intent, Activity.RESULT_OK, null);
        host.pump();
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track1.mp3", MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void refusalsStartNoService() {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        host.context(3, 3);
        assertNothingSet(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)));

        shadowOf(host.activity().getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.context(1, 0);
        assertNothingSet(app.getString(R.string.unable_to_set_ringtone_on_wifi));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.context(3, 0);
        assertNothingSet(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)));
    }

    @Test
    public void refusedPermissionsSetNothing() {
        canWriteSettings(true);
        host.context(1, 0);
        answerStorageRequest(false);
        assertNothingSet(null);

        // the write-settings screen returns without the grant
        canWriteSettings(false);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        host.context(3, 0);
        shadowOf(host.activity()).receiveResult(openWriteSettings().intent, Activity.RESULT_CANCELED, null);
        host.pump();
        assertNothingSet(null);
    }

    @Test
    public void failedCopyBroadcastsError() {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // a folder stands where the copy would be written
        File blocked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.mp3");
        assertTrue(blocked.mkdirs());
        host.context(1, 0);
        assertEquals(Arrays.asList("ERROR[android.intent.category.DEFAULT]"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertFalse(blocked.isFile());
    }
}
