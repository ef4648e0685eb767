package com.google.ohh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.google.ohh.component.Browser;
import com.google.ohh.component.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as a user does (WelcomeActivity, then MainActivity) and records what the page is sent. */
public final class App {
    /** Every URL the WebView loaded, in order; tests name it in @Config(shadows = App.Page.class). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public static final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    /** Runs WelcomeActivity against the version URL, follows it into MainActivity, returns the bridge. */
    public static Browser start(String versionsUrl) {
        MainActivity.context = null;
        Page.urls.clear();
        Config.versions_url = versionsUrl;
        Config.versions_server = "0";
        Config.update_server = "0";
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        idle();
        return (Browser) shadowOf(MainActivity.WebViewMain).getJavascriptInterface(Browser.NAME);
    }

    /** Starts the app with no version server. */
    public static Browser start() {
        return start("http://127.0.0.1:9/versions");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The javascript: calls of the page function name, in order. */
    public static List<String> calls(String name) {
        List<String> found = new ArrayList<>();
        for (String url : Page.urls) {
            if (url.startsWith("javascript:" + name + "(")) found.add(url);
        }
        return found;
    }

    /** The first value of the page's latest call of name, or null when it had none. */
    public static String last(String name) throws JSONException {
        List<String> found = calls(name);
        return found.isEmpty() ? null : args(found.get(found.size() - 1)).getString(0);
    }

    /** The values a javascript: call passed to its page function. */
    public static JSONArray args(String call) throws JSONException {
        return new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.length() - 1) + "]");
    }

    /** Runs the main looper (background threads and timers going on) until the page has had count calls of name, or 30 s; returns those calls. */
    public static List<String> await(String name, int count) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; calls(name).size() < count && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        idle();
        return calls(name);
    }
}
