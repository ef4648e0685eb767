/*
 * Sends one mesh command through the bridge and checks that the answer arrives as the single
 * AppBluemesh call.
 */
package com.google.ohh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.ohh.component.Browser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class BridgeTest {
    @Test
    public void pageCommandReachesItsHandlerAndAnswersThePage() throws Exception {
        Browser bridge = App.start();
        bridge.PhyMeshCmd("{\"cmd\":\"get_info\"}");
        App.idle();
        List<String> calls = App.calls("AppBluemesh");
        assertEquals(1, calls.size());
        JSONObject answer = new JSONObject(App.args(calls.get(0)).getString(0));
        // Each key must be 32 lowercase hex characters, which is 16 bytes.
        assertTrue(answer.getString("AppKey").matches("[0-9a-f]{32}"));
        assertTrue(answer.getString("NetworkKey").matches("[0-9a-f]{32}"));
    }
}
