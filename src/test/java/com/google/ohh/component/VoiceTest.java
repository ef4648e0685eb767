/*
 * Tests the speech bridges, SpeechProcessing and Baidu, under Robolectric. Their recognizer,
 * text-to-speech and media player are Robolectric shadows, and the wake-word engine is driven by
 * BaiduMyWakeup.hear. Each test calls bridge methods, runs the main looper and reads back the page
 * functions App recorded. Through sent it checks the text shown while speaking (JokySpeakText),
 * the final command (JokySpeakGo) and the listening indicator (JokySpeakDispaly). Timing matters
 * in places: some recognizers start only after 200 ms of looper time, and the wake hint lasts 300
 * ms because every media file is made that long.
 */
package com.google.ohh.component;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.google.ohh.App;
import com.google.ohh.MainActivity;
import com.google.ohh.R;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = App.Page.class)
public class VoiceTest {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Browser bridge;

    @Before
    public void start() throws Exception {
        // The components keep their engines in statics, which outlive one test's app.
        SpeechProcessing.BaiduHandler = null;
        Baidu.BaiduHandler = null;
        // Chained assignment sets all four flags to false.
        SpeechProcessing.WakeUpFlag = SpeechProcessing.VoiceHint = Baidu.WakeUpFlag = Baidu.VoiceHint = false;
        // mUnderstander is a private static, so it is cleared through reflection.
        Field understander = Unisound.class.getDeclaredField("mUnderstander");
        understander.setAccessible(true);
        understander.set(null, null);
        // Every media source reports a 300 ms duration with no preparation delay, which sets how
        // long the wake hint plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Players are recorded in creation order, so index 0 is the first one the component made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        bridge = App.start();
    }

    private static ShadowSpeechRecognizer recognizer() {
        // The newest recognizer is the one the latest session created; older ones are ignored.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static ShadowTextToSpeech tts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static Bundle said(String text) {
        Bundle results = new Bundle();
        // Results carry a single candidate, as the components read the recognition list.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return results;
    }

    /** The first value of each call of the page function name. */
    private static List<String> sent(String name) throws JSONException {
        List<String> values = new ArrayList<>();
        for (String call : App.calls(name)) values.add(App.args(call).getString(0));
        return values;
    }

    private void assertHintPlayed() {
        // The hint must come from the awaken resource and actually be started, not just prepared.
        assertEquals(R.raw.awaken, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void speechWakeWordAfterInitAppliesWakeUpFlag() throws Exception {
        bridge.SpeechVoiceHint(true);
        bridge.SpeechInit();
        App.idle();
        SpeechProcessing.BaiduMyWakeup.hear("wake");
        App.idle();
        // Init with only the voice hint on does not react to the wake word: the page hears
        // nothing.
        assertTrue(App.calls("JokySpeakDispaly").isEmpty());

        // The wake flag is read at init, hence the second SpeechInit.
        bridge.SpeechWakeUpFlag(true);
        bridge.SpeechInit();
        App.idle();
        SpeechProcessing.BaiduMyWakeup.hear("wake");
        App.idle();
        assertEquals(List.of("true"), sent("JokySpeakDispaly"));
        assertHintPlayed();
        // The hint starts at once, but recognition waits.
        assertNull(recognizer().getLastRecognizerIntent());
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        // After 200 ms of looper time the recognizer has been started.
        assertNotNull(recognizer().getLastRecognizerIntent());
        // the 300 ms hint has played out: its player is released
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void speechSentenceShowsPartialThenFinalText() throws Exception {
        bridge.SpeechInit();
        bridge.SpeechStartRec();
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        // Braces are stripped from partial text, so the page sees 打开客厅.
        recognizer().triggerOnPartialResults(said("打开{}客厅"));
        // The final result also loses punctuation, 打开客厅，开灯。 becoming 打开客厅开灯, and only it is sent
        // to JokySpeakGo.
        recognizer().triggerOnResults(said("打开客厅，开灯。"));
        App.idle();
        assertEquals(List.of("打开客厅", "打开客厅开灯"), sent("JokySpeakText"));
        assertEquals(List.of("打开客厅开灯"), sent("JokySpeakGo"));

        // A no-match error turns the listening indicator off.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        App.idle();
        assertEquals(List.of("false"), sent("JokySpeakDispaly"));
    }

    @Test
    public void speechSegmentsAccumulateUntilTheNextSession() throws Exception {
        bridge.SpeechInit();
        bridge.SpeechStartRec();
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        recognizer().triggerOnSegmentResults(said("打开客厅，"));
        // A partial result is shown after the accumulated segments: 打开客厅 plus 的灯.
        recognizer().triggerOnPartialResults(said("的灯"));
        // A newer partial replaces the previous one rather than adding to it, giving 打开客厅的.
        recognizer().triggerOnPartialResults(said("的"));
        recognizer().triggerOnSegmentResults(said("的灯。"));
        // Ending the session resends the full text and sends it once as the command.
        recognizer().triggerOnEndOfSegmentedSession();
        App.idle();
        assertEquals(List.of("打开客厅", "打开客厅的灯", "打开客厅的", "打开客厅的灯", "打开客厅的灯"), sent("JokySpeakText"));
        assertEquals(List.of("打开客厅的灯"), sent("JokySpeakGo"));

        bridge.SpeechStartRec();
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        // A new session starts from empty, so the sixth shown text is just 关灯.
        recognizer().triggerOnSegmentResults(said("关灯"));
        App.idle();
        assertEquals("关灯", sent("JokySpeakText").get(5));
    }

    @Test
    public void speechRecognitionPausesWakeWordListening() throws Exception {
        bridge.SpeechWakeUpFlag(true);
        bridge.SpeechInit();
        bridge.SpeechStartRec();
        App.idle();
        SpeechProcessing.BaiduMyWakeup.hear("wake");
        // Of the two wake words heard around recognition, only one reaches the page.
        bridge.SpeechStoptRec();
        App.idle();
        SpeechProcessing.BaiduMyWakeup.hear("wake");
        App.idle();
        assertEquals(1, App.calls("JokySpeakDispaly").size());

        bridge.SpeechSpeak("好的");
        bridge.SpeechCancelRec();
        App.idle();
        assertTrue(tts().isStopped());
        // After cancelling, wake listening works again, which is the second indicator call.
        SpeechProcessing.BaiduMyWakeup.hear("wake");
        App.idle();
        bridge.SpeechStartWakeup();
        bridge.SpeechStopWakeup();
        App.idle();
        // The word heard while wake listening is stopped is ignored; after the restart it counts
        // again, for three in all.
        SpeechProcessing.BaiduMyWakeup.hear("wake");
        bridge.SpeechStartWakeup();
        App.idle();
        SpeechProcessing.BaiduMyWakeup.hear("wake");
        App.idle();
        assertEquals(3, App.calls("JokySpeakDispaly").size());
    }

    @Test
    public void speechSpeakAndStop() {
        bridge.SpeechInit();
        bridge.SpeechSpeak("今天晴");
        App.idle();
        assertEquals("今天晴", tts().getLastSpokenText());
        bridge.SpeechStopSpeak();
        App.idle();
        assertTrue(tts().isStopped());
    }

    @Test
    public void baiduRecognitionAsksForTheMicrophoneFirst() throws Exception {
        // Without RECORD_AUDIO the Baidu bridge asks for it with code 1, turns the indicator off
        // and starts no recognizer.
        bridge.BaiduInit();
        bridge.BaiduStartRecognition();
        App.idle();
        assertEquals(1, shadowOf(MainActivity.context).getLastRequestedPermission().requestCode);
        assertEquals(List.of("false"), sent("JokySpeakDispaly"));
        assertNull(recognizer().getLastRecognizerIntent());
    }

    @Test
    public void baiduSentenceReachesThePageEscaped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.BaiduInit();
        bridge.BaiduStartRecognition();
        App.idle();
        recognizer().triggerOnPartialResults(said("打开"));
        // Quotes and a backslash reach the page unchanged through the recorded call.
        recognizer().triggerOnResults(said("打开'客厅'\\灯"));
        // A timeout arriving after a result does not turn the indicator off.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        App.idle();
        assertEquals(List.of("打开", "打开'客厅'\\灯"), sent("JokySpeakText"));
        assertEquals(List.of("打开'客厅'\\灯"), sent("JokySpeakGo"));
        assertTrue(App.calls("JokySpeakDispaly").isEmpty());

        bridge.BaiduStartRecognition();
        App.idle();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        App.idle();
        assertEquals(List.of("false"), sent("JokySpeakDispaly"));
    }

    @Test
    public void baiduWakeWordStartsRecognitionWithoutTheGreeting() throws Exception {
        bridge.BaiduWakeUpFlag(true);
        bridge.BaiduVoiceHint(true);
        bridge.BaiduInit();
        App.idle();
        Baidu.BaiduMyWakeup.hear("wake");
        App.idle();
        assertEquals(List.of("true"), sent("JokySpeakDispaly"));
        assertHintPlayed();
        // Here recognition starts right after the hint, with no extra looper time.
        assertNotNull(recognizer().getLastRecognizerIntent());
        recognizer().triggerOnPartialResults(said("你"));
        recognizer().triggerOnPartialResults(said("你好开"));
        // The leading 你好 is dropped from each text: 你 shows as empty, 你好开 as 开, and the final 你好开灯
        // as 开灯.
        recognizer().triggerOnResults(said("你好开灯"));
        App.idle();
        assertEquals(List.of("", "开", "开灯"), sent("JokySpeakText"));
        assertEquals(List.of("开灯"), sent("JokySpeakGo"));
    }

    @Test
    public void baiduSpeakThenCancel() {
        bridge.BaiduInit();
        bridge.BaiduSpeak("好的");
        App.idle();
        assertEquals("好的", tts().getLastSpokenText());
        bridge.BaiduStopRecognition();
        // Stopping and cancelling recognition also stops speech in progress.
        bridge.BaiduCancelRecognition();
        App.idle();
        assertTrue(tts().isStopped());
    }

    @Test
    public void baiduResultParsing() {
        // The result is the text between the curly quotes. It comes out only when the raw-JSON
        // tail follows; without that tail, a closing quote, or for an error message, it is
        // [error].
        assertEquals("开灯", Baidu.RarseResultsRecognition("识别结束，结果是“开灯”；原始json：{}"));
        assertEquals("[error]", Baidu.RarseResultsRecognition("识别错误，错误码：7；原始json：{}"));
        assertEquals("[error]", Baidu.RarseResultsRecognition("识别结束，结果是“开灯”"));
        assertEquals("[error]", Baidu.RarseResultsRecognition("识别结束，结果是“开灯；原始json：{}"));
    }
}
