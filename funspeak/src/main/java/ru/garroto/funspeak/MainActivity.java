/*
 * Tapping the joke button shows a loading image, stops any speech and starts a background fetch of
 * the joke page. The fetched text goes into the shared otvet field, and onPostExecute restores the
 * icon and queues that text for speech. The stop button only halts speech. If the network fails, a
 * fixed message is spoken instead.
 */
package ru.garroto.funspeak;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import java.io.IOException;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * One-button screen that fetches a joke from the server and reads it aloud.
 */
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {	
	
	private TextToSpeech mTTS;	
	private ImageButton stopbutton;		
	private ImageButton fun;	
	public Elements anekdot;	
	/**
	 * Carries the answer from doInBackground to onPostExecute. Its starting value is the same text
	 * that the failure path writes.
	 */
	public String otvet = "Сервер не отвечает";
	private ArrayAdapter<String> adapter;	
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	protected static final int RESULT_SPEECH = 1;
	public Integer stopflag = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	
		// Engine setup is asynchronous: onInit runs later with the status, and setLanguage is only
		// called there on success.
		mTTS = new TextToSpeech(this, this);		
	    stopbutton = findViewById(R.id.stopbutton);	   
	    fun = findViewById(R.id.fun);
		
		fun.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{ 				
				// The loading image stays until onPostExecute restores the icon.
				fun.setImageResource(R.drawable.loading);
				stopflag = 1;
				// stop() clears both the current utterance and the queue, so a new joke does not
				// wait behind an old one.
				mTTS.stop();				
				new Serverzapros().execute(); 
			}
		});
		
		stopbutton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{ 
				stopflag = 1;
				mTTS.stop();		
			}
		});		
			
		

	}
	
	
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			mTTS.setLanguage(new Locale("ru"));
		}
		// The icon is restored whether or not the engine started.
		fun.setImageResource(R.drawable.anekdot);
	}
	 	 
	 
	@Override
	public void onDestroy() {
		if (mTTS != null) {
			mTTS.stop();
			mTTS.shutdown();
		}
		super.onDestroy();
	}
		
	public class Serverzapros extends AsyncTask<String, Void, String> {
     	@Override
    	protected String doInBackground(String... arg) {
    		try {    			
    			
    			// Runs on the background thread. A network or HTTP failure throws IOException,
    			// which the catch below turns into the failure message.
    			Document doc = Jsoup.connect("http://voice.example/alina/fun.php").get();
    	        		
	         	anekdot = doc.select("body");
	         	// The body's text holds the whole joke, its line breaks and paragraphs included.
	         	for (Element titles : anekdot) {otvet = titles.text();}
	         
		    } catch (IOException e) 
		    {
		       e.printStackTrace();
		       otvet = "Сервер не отвечает";
		    }
    		// The return value is unused; the result reaches onPostExecute through otvet.
    		return null;
    	}

     	   
    	@Override
    	protected void onPostExecute(String result) {           
    		// onPostExecute runs on the UI thread, which is why the view is updated here and not
    		// in doInBackground.
    		fun.setImageResource(R.drawable.anekdot);
    		// QUEUE_ADD places it after anything still queued.
    		mTTS.speak(otvet, TextToSpeech.QUEUE_ADD, null);
       }
    }
		 
		
			
    	 	
}
