/*
 * Serves a version record from a temporary versions.json through VersionServer and starts the app
 * against its URL. It then checks WelcomeActivity's cache and update flags, the stored version,
 * the first page loaded and the update dialog. serve writes a new temp file on every call and
 * keeps the server so the @After method can stop it.
 */
package com.google.ohh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.ohh.component.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import versionserver.VersionServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = App.Page.class)
public class StartTest {
    private VersionServer server;

    /**
     * Port 0 lets VersionServer pick a free port, and the returned URL points at it.
     */
    private String serve(String record) throws Exception {
        Path file = Files.createTempFile("versions", ".json");
        Files.write(file, record.getBytes(StandardCharsets.UTF_8));
        server = new VersionServer(file, 0);
        return server.url();
    }

    @After
    public void stop() {
        // The server is null in tests that never serve a record, such as noServerNoClearing.
        if (server != null) server.stop();
    }

    @Test
    public void newerVersionClearsCacheOnceAndLoadsPage() throws Exception {
        // Version "7" is newer than anything stored, and update equals the app's own
        // Config.update_app, so the cache is cleared but no update is offered.
        String url = serve("{\"versions\":\"7\",\"update\":\"" + Config.update_app + "\"}");
        App.start(url);
        assertTrue(WelcomeActivity.clear_cache_flag);
        assertFalse(WelcomeActivity.update_app_flag);
        // The served version is stored under Versions in the Ohh_Update preferences.
        assertEquals("7", RuntimeEnvironment.getApplication()
                .getSharedPreferences("Ohh_Update", Context.MODE_PRIVATE).getString("Versions", ""));
        assertEquals(Config.page_url, App.Page.urls.get(0));

        // Starting again with the same record finds "7" already stored, so the cache is not
        // cleared a second time.
        App.start(url);
        assertFalse(WelcomeActivity.clear_cache_flag);
    }

    @Test
    public void higherUpdateOffersTheNewApp() throws Exception {
        // An update of 99 is above the app's own, so a dialog offers it, and its positive button
        // opens update_url in a view intent.
        App.start(serve("{\"versions\":\"0\",\"update\":\"99\",\"update_hint\":\"hint\",\"update_url\":\"https://app.example/new.apk\"}"));
        assertTrue(WelcomeActivity.update_app_flag);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        Intent view = shadowOf(MainActivity.context).getNextStartedActivity();
        assertEquals("https://app.example/new.apk", view.getDataString());
    }

    @Test
    public void noServerNoClearing() {
        // Without a version URL there is no record to compare, so neither flag is set.
        App.start();
        assertFalse(WelcomeActivity.clear_cache_flag);
        assertFalse(WelcomeActivity.update_app_flag);
    }
}
