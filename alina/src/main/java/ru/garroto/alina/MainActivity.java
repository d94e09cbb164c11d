/*
 * A voice assistant screen: a topic button, or a phrase heard by the Russian speech recognizer,
 * puts a query in the shared field zapros, shows it, and starts a Serverzapros background task.
 * That task loads an HTML page from the server with the query URL-encoded in its address and reads
 * the answer type from the .type element. A "string" answer is kept in otvet and spoken in
 * onPostExecute, while each line of an "array" answer is queued for speech right away with a
 * two-second pause after it. The fields zapros, otvet, otvettype and stopflag are shared by the
 * click handlers and the task, and every handler sets stopflag to 1 so that an array answer stops
 * queuing further lines.
 */
package ru.garroto.alina;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener {	
	
	private TextToSpeech mTTS;
	private TextView txtText;
	private ImageButton btnSpeak;
	private Button stopbutton;
	private Button nobutton;	
	private Button news;
	private Button nauka;
	private Button comp;
	private Button fun;
	private Button pogoda;
	private Button pogoda2;
	private Button money;	
	public Elements title;	
	public String zapros;
	/**
	 * Holds the answer type of the last page read; if a page has no .type element, the value from
	 * the previous request stays, starting with "string".
	 */
	public String otvettype = "string";	
	/**
	 * Spoken if a "string" page carries no .content element before any earlier answer has replaced
	 * this text.
	 */
	public String otvet = "Команда не распознана";
	private ArrayAdapter<String> adapter;
	public ArrayList<String> titleList = new ArrayList<String>();
	public ArrayList<String> urlList = new ArrayList<String>();
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	protected static final int RESULT_SPEECH = 1;
	/**
	 * Is 0 while an array answer is being queued, and is set to 1 by every click handler to stop
	 * the queuing.
	 */
	public Integer stopflag = 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	
		// Passing this activity as the listener means onInit receives the engine's start-up
		// status, and the language is set there.
		mTTS = new TextToSpeech(this, this);
		
		
		txtText = findViewById(R.id.txtText);

		btnSpeak = findViewById(R.id.btnSpeak);
	    stopbutton = findViewById(R.id.stopbutton);
	    nobutton = findViewById(R.id.nobutton);
	    news = findViewById(R.id.news);
	    nauka = findViewById(R.id.nauka);
	    comp = findViewById(R.id.comp);
	    fun = findViewById(R.id.fun);
	    pogoda = findViewById(R.id.pogoda);
	    pogoda2 = findViewById(R.id.pogoda2);
	    money = findViewById(R.id.money);
		
		btnSpeak.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {		    	
		    	// Speech already queued, including the rest of an array answer, is stopped before
		    	// listening so it is not picked up by the microphone.
		    	stopflag = 1;
		    	mTTS.stop();
		        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
		        try {
		            startActivityForResult(intent, RESULT_SPEECH);
		            // The text is cleared only once the recognizer has started; if it is missing,
		            // the toast shows and the old text stays.
		            txtText.setText("");
		        } catch (ActivityNotFoundException a) {
		            Toast.makeText(getApplicationContext(),"Скачайте сперва Google сервисы",Toast.LENGTH_SHORT).show();
		        }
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
		
		news.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{ 
				stopflag = 1;
				mTTS.stop();
				zapros = "новости политики";
				txtText.setText(zapros);
				new Serverzapros().execute(); 
			}
		});
		
		nauka.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{ 
				stopflag = 1;
				mTTS.stop();
				zapros = "новости науки";
				txtText.setText(zapros);
				new Serverzapros().execute(); 
			}
		});
		
		fun.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{ 
				stopflag = 1;
				mTTS.stop();
				zapros = "расскажи анекдот";
				txtText.setText(zapros);
				new Serverzapros().execute();
			}
		});
		
		pogoda.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{ 
				stopflag = 1;
				mTTS.stop();
				zapros = "погода на сегодня";
				txtText.setText(zapros);
				new Serverzapros().execute(); 
			}
		});
		
		pogoda2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{ 
				stopflag = 1;
				mTTS.stop();
				zapros = "погода на завтра";
				txtText.setText(zapros);
				new Serverzapros().execute(); 
			}
		});
		
		comp.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{ 
				stopflag = 1;
				mTTS.stop();
				zapros = "новости про компьютеры";
				txtText.setText(zapros);
				new Serverzapros().execute(); 
			}
		});
		
		money.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{ 
				stopflag = 1;
				mTTS.stop();
				zapros = "курс валют на сегодня";
				txtText.setText(zapros);
				new Serverzapros().execute(); 
			}
		});
		
		nobutton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) 
			{ 
				stopflag = 1;
				mTTS.stop();
				// Сообщаем серверу, что предыдущий запрос понят неверно
				zapros = "incorrect-"+zapros;
				new Serverzapros().execute(); 
			}
		});
			
		

	}
	
	
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// A missing or unsupported Russian voice is only logged, and later speak calls are
			// still made.
			int result = mTTS.setLanguage(new Locale("ru"));
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("TTS", "Извините, этот язык не поддерживается");
			} 
		} else {
			Log.e("TTS", "Ошибка!");
		}
	}
	 	 
	 
	@Override
	public void onDestroy() {
		// The stop comes before the shutdown, so queued speech ends before the engine's resources
		// are released.
		if (mTTS != null) {
			mTTS.stop();
			mTTS.shutdown();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_SPEECH: {
			// A cancelled recognition or a result without data sends nothing to the server.
			if (resultCode == RESULT_OK && null != data) {
				ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		    	// Takes the first recognition hypothesis from the returned list.
		    	zapros = text.get(0);
		    	txtText.setText(zapros);
		    	new Serverzapros().execute(); 
				}
			break;
		 }
		}
	}

	
	public class Serverzapros extends AsyncTask<String, Void, String> {
     	@Override
    	protected String doInBackground(String... arg) {
    		try {    			
    			
    			// URLEncoder turns the query into UTF-8 percent escapes, with spaces as '+';
    			// Jsoup's get blocks on this background thread and throws IOException when the
    			// request fails.
    			Document doc = Jsoup.connect("http://voice.example/alina/index.php?s=" + URLEncoder.encode(zapros, "UTF-8")).get();
    	        		
     	        //Тип ответа
	         	title = doc.select(".type");
	         	// With several matching elements, only the last one's text is kept.
	         	for (Element titles : title) {otvettype = titles.text();}
	         	
	         	//Если строка
	         	if (otvettype.equals("string")) 
	         	{
	         		title = doc.select(".content");
	         		for (Element titles : title) {otvet = titles.text();}
	         	}
	         	
	         	//Если массив строк
	         	if (otvettype.equals("array")) 
	         	{
	         		title = doc.select(".mystring");
	         		// Resets the flag so lines are queued; a click on the UI thread sets it back
	         		// to 1, and the remaining lines are skipped.
	         		stopflag = 0;
	         		for (Element titles : title) {
	         			if (stopflag == 0) {otvet = titles.text();
	         			// QUEUE_ADD appends each line after the speech already queued instead of
	         			// replacing it.
	         			mTTS.speak(otvet, TextToSpeech.QUEUE_ADD, null);
	         			mTTS.playSilence(2000, TextToSpeech.QUEUE_ADD, null);}	
	         		}
	         	}
	         
		    } catch (IOException e) 
		    {
		       e.printStackTrace();
		       // Forcing "string" makes onPostExecute speak the failure message.
		       otvettype = "string";
		       otvet = "Сервер не отвечает";
		    }
    		// The result is unused, and onPostExecute reads the shared fields.
    		return null;
    	}

     	   
    	@Override
    	protected void onPostExecute(String result) {           
        	//Если строка
    		if (otvettype.equals("string")) 
         	{
    			// A 1000 ms pause comes before a single-string answer.
    			mTTS.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
    			// For an "array" answer nothing is spoken here, because its lines were already
    			// queued in doInBackground.
    			mTTS.speak(otvet, TextToSpeech.QUEUE_ADD, null);
         	}
       }
    }
		 
		
			
    	 	
}
