/*
 * Robolectric tests drive MainActivity through its buttons and a faked speech-recognition result,
 * then check the query shown in txtText and what the shadowed TextToSpeech was asked to speak.
 * Before the class, a VoiceServer is started on a free local port and set as the JVM's HTTP proxy,
 * so the answers come from its data file. AsyncTask work runs inline, and every click idles the
 * main looper, so an answer has been spoken before the assertions read it.
 */
package ru.garroto.alina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String port;
    private MainActivity activity;
    private ShadowTextToSpeech tts;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the socket is closed at once so VoiceServer
        // can bind that same number.
        ServerSocket socket = new ServerSocket(0);
        port = String.valueOf(socket.getLocalPort());
        socket.close();
        // VoiceServer.main returns once its server is started, and the data path is resolved
        // against the test JVM's working directory.
        VoiceServer.main(new String[] {port, "../stubs/answers.txt"});
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @Before
    public void setUp() {
        // unknownQueryOrNoServerFallsBack moves the proxy to port 1, so each test restores the
        // server's port here.
        System.setProperty("http.proxyPort", port);
        // AsyncTask background work runs on the calling thread, while results posted back to the
        // main looper still wait for the idle in click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownQuery() {
        return ((TextView) activity.findViewById(R.id.txtText)).getText().toString();
    }

    private void recognize(String query) {
        click(R.id.btnSpeak);
        // The recognizer is never launched: the test takes the intent the activity asked to start
        // for a result. txtText must still be empty here, both on a fresh screen and after money
        // was clicked in spokenQueryIsAnswered.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        assertEquals("ru-RU", request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("", shownQuery());
        // The query comes first among the alternatives, and only it is expected to be answered:
        // "абракадабра" gets the fallback even though a known query follows it.
        ArrayList<String> results = new ArrayList<>(Arrays.asList(query, "погода на сегодня"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenShowsEveryControl() {
        for (int id : new int[] {R.id.txtText, R.id.btnSpeak, R.id.stopbutton, R.id.nobutton, R.id.news, R.id.nauka, R.id.comp, R.id.fun, R.id.pogoda, R.id.pogoda2, R.id.money}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void presetButtonSpeaksTheStringAnswer() {
        click(R.id.pogoda);
        assertEquals("погода на сегодня", shownQuery());
        assertEquals("Сегодня облачно, около нуля.", tts.getLastSpokenText());
    }

    @Test
    public void arrayAnswerIsReadLineByLineUntilStopped() {
        click(R.id.news);
        assertEquals(Arrays.asList("Принят закон о связи.", "Президент встретился с губернаторами.",
                "МИД начал переговоры."), tts.getSpokenTextList());

        // stopbutton pressed while the first line is spoken: the rest is not queued.
        ReflectionHelpers.setField(tts, "spokenTextList", new ArrayList<String>() {
            // This list, swapped in by reflection, clicks stopbutton as each line is recorded.
            // Because it starts empty, the assertion below sees only the lines from the second
            // click.
            @Override
            public boolean add(String line) {
                activity.findViewById(R.id.stopbutton).performClick();
                return super.add(line);
            }
        });
        click(R.id.news);
        assertEquals(Arrays.asList("Принят закон о связи."), tts.getSpokenTextList());
        assertTrue(tts.isStopped());
    }

    @Test
    public void spokenQueryIsAnswered() {
        click(R.id.money);
        recognize("погода на завтра");
        assertEquals("погода на завтра", shownQuery());
        assertEquals("Завтра снег, минус пять.", tts.getLastSpokenText());

        // With activity checking on, starting an intent that no activity resolves fails, so the
        // activity must show a toast and leave txtText unchanged.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.btnSpeak);
        assertEquals("Скачайте сперва Google сервисы", ShadowToast.getTextOfLatestToast());
        assertEquals("погода на завтра", shownQuery());
    }

    @Test
    public void nobuttonReportsThePreviousQuery() {
        click(R.id.pogoda);
        click(R.id.nobutton);
        assertEquals("Простите, назовите город.", tts.getLastSpokenText());
    }

    @Test
    public void unknownQueryOrNoServerFallsBack() {
        recognize("абракадабра");
        assertEquals("Команда не распознана", tts.getLastSpokenText());

        click(R.id.comp);
        // With the proxy on port 1, where no server is expected, the pogoda2 request cannot
        // connect. The spoken list still holds the fallback and comp's answer from earlier in this
        // test.
        System.setProperty("http.proxyPort", "1");
        click(R.id.pogoda2);
        assertEquals(Arrays.asList("Команда не распознана", "Вышло новое ядро Linux.", "Сервер не отвечает"), tts.getSpokenTextList());
    }
}
