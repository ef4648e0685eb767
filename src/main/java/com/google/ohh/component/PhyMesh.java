/*
 * Handles mesh JSON commands: get_info sends two 32-character strings from Tool.getRandomString to
 * Browser.Set as AppKey and NetworkKey, and pair does nothing.
 */
package com.google.ohh.component;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PhyMesh {
    /**
     * getString throws JSONException when cmd is missing.
     */
    public static void Cmd(JSONObject json) throws JSONException {
        String cmd = json.getString("cmd");
        Log.d("OhhTest",  "cmd：" + cmd);
        if (cmd.equals("get_info")) {
            String AppKey=Tool.getRandomString(32);
            String NetworkKey=Tool.getRandomString(32);
            Browser.Set("AppBluemesh", "{\"cmd\":\"get_info\",\"AppKey\":\""+AppKey+"\",\"NetworkKey\":\""+NetworkKey+"\"}");
        }else if (cmd.equals("pair")) {

        }
    }
}
