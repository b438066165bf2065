/*
 * Collects an invite code and sends it, with the session key, as a form POST to the beta endpoint,
 * then acts on the server's JSON answer. relayInvitation builds the request on the UI thread and
 * passes it to powergridServerInvitePost. That task's doInBackground returns the raw response body
 * as a string, or null on any failure. onPostExecute then runs back on the UI thread, parses that
 * string, and either opens IntroActivity with the session key and submitted code or writes an
 * error into registrationInfo. The sessionkey and code fields carry state between the click
 * handler and the task.
 */
package xyz.privoro.ember;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	Context context;
	private TextView registrationInfo;
	private EditText codeContent;
	/**
	 * Read from the launching intent's extras in onCreate; it stays null when the intent carries
	 * no extras.
	 */
	String sessionkey = null;
	/**
	 * Set on each submit and read again in onPostExecute, so a successful reply forwards the code
	 * that was actually sent.
	 */
	String code = null;
	
	/**
	 * Pool with room for one playing stream; it is released in onDestroy.
	 */
	private SoundPool spool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		context = getApplicationContext();
		registrationInfo = (TextView)findViewById(R.id.registration_info);
		codeContent = (EditText)findViewById(R.id.inviteCode);
		setUpSounds();
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			sessionkey = extras.getString("sessionkey");
		}
	}
	
	public void setUpSounds() {
		spool.load(this, R.raw.button, 1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		spool.release();
	}

	/**
	 * Plays the click sound, then sends a non-empty code; an empty code only shows a prompt and
	 * makes no request.
	 */
	public void relayInvitation(View view) {
		spool.play(1, 1, 1, 0, 0, 1);
		code = codeContent.getText().toString(); 
		if (!code.isEmpty()) {
			HttpPost httppost = new HttpPost("https://game-server.example/beta.php");
			httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("token", sessionkey));
			nameValuePairs.add(new BasicNameValuePair("code", code)); 

			try {
				// The token and code pairs become the form-encoded body; an encoding failure is
				// only logged and the task still runs.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			powergridServerInvitePost task = new powergridServerInvitePost();
			task.execute(new HttpPost[] { httppost });
			
			// The input box is cleared right after the task starts; the code field keeps the
			// submitted value for onPostExecute.
			codeContent.setText("");
		} else {
			registrationInfo.setText("You must enter a code.");
		}
	}
	
	public class powergridServerInvitePost extends AsyncTask<HttpPost, Void, String>{
		/**
		 * Runs off the UI thread and reads the whole body line by line, appending a newline after
		 * each line, so a one-line body {...} becomes {...} followed by a newline. Any exception
		 * is only logged and leaves result null.
		 */
		@Override
		protected String doInBackground(HttpPost... params) {
			  InputStream inputStream = null;
			  String result = null;
			  HttpPost httppost = params[0];
			  HttpClient httpclient = null;
			  try {
				  httpclient = new DefaultHttpClient(new BasicHttpParams());
				  
			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    HttpEntity entity = response.getEntity();
			 
			    inputStream = entity.getContent();
			    // json is UTF-8 by default
			    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
			    StringBuilder sb = new StringBuilder();
			 
			    String line = null;
			    while ((line = reader.readLine()) != null){
			        sb.append(line + "\n");
			    }
			    result = sb.toString();
			 
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			    e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
	            // Runs on success and on failure: it closes the stream, ignoring errors on close,
	            // and shuts down the client's connections.
	            try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
	            if (httpclient != null) httpclient.getConnectionManager().shutdown();
	        }
			return result;
		}
		
		@Override
		protected void onPostExecute(String result){
			// A null result means the request or read failed, and the screen says so.
			if (result != null) {
				JSONObject main;
				try {
					main = new JSONObject(result);
					
					// A body that is not a JSON object, or that lacks an INVITE array, falls to
					// the outer catch and shows the connection message.
					JSONArray jArray = main.getJSONArray("INVITE");
					// Every record is checked in order: a valid one starts IntroActivity, an
					// invalid one overwrites the info text, and one without a boolean valid is
					// only logged.
					for (int i = 0; i < jArray.length(); ++i) {
						JSONObject rec;
						try {
							rec = jArray.getJSONObject(i);
							boolean valid = rec.getBoolean("valid");
							
							if (valid == true) {
								Intent intent = new Intent(context, IntroActivity.class);
								intent.putExtra("sessionkey", sessionkey);
								intent.putExtra("invitecode", code);
								startActivity(intent);
								// Replaces the default activity transition with a fade.
								overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

							} else {
								registrationInfo.setText("Invalid invite code.");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					registrationInfo.setText("Unable to reach the Ember server. Check your connection and try again.");
				}
			} else {
				registrationInfo.setText("Unable to reach the Ember server. Check your connection and try again.");
			}
		}
	}
}
