/*
 * Robolectric tests for funspeak's MainActivity, whose fun button fetches a joke and speaks it,
 * showing a loading icon until the answer arrives. As in the alina tests, a VoiceServer on a free
 * local port serves as the HTTP proxy and AsyncTask work runs inline. Before each test, setUp
 * calls the TextToSpeech init listener with SUCCESS itself.
 */
package ru.garroto.funspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ImageButton;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.VoiceServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static String port;
    private ImageButton fun;
    private ShadowTextToSpeech tts;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        port = String.valueOf(socket.getLocalPort());
        socket.close();
        VoiceServer.main(new String[] {port, "../stubs/answers.txt"});
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @Before
    public void setUp() {
        System.setProperty("http.proxyPort", port);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fun = (ImageButton) activity.findViewById(R.id.fun);
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private int shownIcon() {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons can be
        // compared against R.drawable ids.
        return shadowOf(fun.getDrawable()).getCreatedFromResId();
    }

    private String tellJoke() {
        fun.performClick();
        // The loading icon is set during the click itself, while the answer and the anekdot icon
        // only arrive once the main looper idles.
        assertEquals(R.drawable.loading, shownIcon());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.anekdot, shownIcon());
        return tts.getLastSpokenText();
    }

    @Test
    public void screenIsReadyOnceSpeechStarts() {
        assertEquals(R.drawable.anekdot, shownIcon());
        assertTrue(fun.getRootView().findViewById(R.id.stopbutton).isShown());
    }

    @Test
    public void funSpeaksTheJokesInTurn() {
        System.setProperty("http.proxyPort", "1");
        // This request never reaches VoiceServer, so its joke counter does not advance, and the
        // next request gets the first fun.php text.
        assertEquals("Сервер не отвечает", tellJoke());

        System.setProperty("http.proxyPort", port);
        assertEquals("— Вовочка, почему опоздал? — Так ведь знак: «Осторожно, школа!»", tellJoke());
        assertEquals("Пессимист — это хорошо информированный оптимист.", tellJoke());

        fun.getRootView().findViewById(R.id.stopbutton).performClick();
        assertTrue(tts.isStopped());
    }
}
