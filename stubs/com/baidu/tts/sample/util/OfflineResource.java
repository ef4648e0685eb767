/*
 * Stand-in for the speech synthesis SDK's offline voice files: names the text and speech model
 * files of a voice under the app's files folder. The platform voice reads neither; none is shipped.
 */
package com.baidu.tts.sample.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class OfflineResource {
    private final String textFilename, modelFilename;

    public OfflineResource(Context context, String voiceType) throws IOException {
        File dir = new File(context.getFilesDir(), "tts");
        textFilename = new File(dir, "text_model.dat").getCanonicalPath();
        modelFilename = new File(dir, "speech_model_" + voiceType + ".dat").getCanonicalPath();
    }

    public String getTextFilename() {
        return textFilename;
    }

    public String getModelFilename() {
        return modelFilename;
    }
}
