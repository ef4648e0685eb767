/*
 * Starts the app and a WearService, then delivers three messages: none at all, one whose data is
 * null, and one holding UTF-8 text. Only the text message must reach the page, as exactly one
 * AppWearReceive call with the decoded string.
 */
package com.google.ohh;

import static org.junit.Assert.assertEquals;

import com.google.ohh.component.WearService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class WearServiceTest {
    @Test
    public void watchMessageReachesThePageAndEmptyOnesAreDropped() throws Exception {
        App.start();
        WearService service = Robolectric.setupService(WearService.class);
        service.onMessageReceived(null);
        service.onMessageReceived(() -> null);
        service.onMessageReceived(() -> "开灯".getBytes(StandardCharsets.UTF_8));
        App.idle();
        assertEquals(1, App.calls("AppWearReceive").size());
        assertEquals("开灯", App.args(App.calls("AppWearReceive").get(0)).getString(0));
    }
}
