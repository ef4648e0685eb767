package com.google.ohh.component;

import android.webkit.JavascriptInterface;

import com.google.ohh.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page bridge. Set and Message call page functions (app -> page); an instance is exposed to the
 * page under NAME, and each of its methods hands a JSON command to a component on the main thread
 * (page -> app).
 */
public class Browser {
    public static final String NAME = "Ohh";

    interface Command {
        void run(JSONObject json) throws JSONException;
    }

    /** Calls the page function name with the values as JS string literals. */
    public static void Set(String name, String... values)
    {
        StringBuilder js = new StringBuilder("javascript:").append(name).append('(');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) js.append(',');
            js.append(JSONObject.quote(values[i]));
        }
        MainActivity.HandleWebViewMain(js.append(')').toString());
    }

    /** Shows text on the page; type is the page's style ("success", "warn"), ms how long. */
    public static void Message(String text, String type, String ms)
    {
        Set("JokyMessage", text, type, ms);
    }

    static void Post(final String json, final Command command)
    {
        MainActivity.MainHandler.post(new Runnable() {
            public void run() {
                try {
                    command.run(new JSONObject(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void BarSetColor(boolean type, String color) { BarInfo.SetColor(type, color); }

    @JavascriptInterface
    public void PhyMeshCmd(String json) { Post(json, PhyMesh::Cmd); }

    @JavascriptInterface
    public void BluetoothManageCmd(String json) { Post(json, MainActivity.mBluetoothManage::cmd); }

    @JavascriptInterface
    public void NrfMeshCmd(String json) { Post(json, MainActivity.mNrfMesh::cmd); }
}
