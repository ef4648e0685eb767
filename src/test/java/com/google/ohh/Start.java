package com.google.ohh;

import static org.robolectric.Shadows.shadowOf;

import com.google.ohh.component.Browser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Paths;

import versionserver.VersionServer;

/**
 * The app's start under Robolectric (not a test; surefire runs it only when named):
 *   mvn -q test -Dtest=Start
 * Serves stubs/versionserver/versions.json on 127.0.0.1, points Config.versions_url at it, launches
 * WelcomeActivity and follows it into MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = App.Page.class)
public class Start {
    @Test
    public void run() throws Exception {
        VersionServer server = new VersionServer(Paths.get("stubs/versionserver/versions.json"), 0);
        Browser bridge = App.start(server.url());
        server.stop();
        System.out.println("clear_cache_flag: " + WelcomeActivity.clear_cache_flag);
        System.out.println("update_app_flag: " + WelcomeActivity.update_app_flag);
        System.out.println("page: " + shadowOf(MainActivity.WebViewMain).getLastLoadedUrl());
        StringBuilder methods = new StringBuilder();
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) methods.append(' ').append(method.getName());
        }
        System.out.println("bridge: " + Browser.NAME + " ->" + methods);
    }
}
