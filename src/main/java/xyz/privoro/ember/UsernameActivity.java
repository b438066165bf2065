/*
 * Final sign-up step: takes a username and an alliance choice and posts them to the register
 * endpoint, together with the session key and invite code from the previous screen. On success it
 * starts the Ember tutorial. onCreate wires the views, plays a welcome sound once the shared
 * SoundPool reports a load, and reads the extras. The radio listener shows the chosen faction's
 * logo and info text and hides the other two, while the terms checkbox gates the send button.
 * relayRegistration checks the username locally, powergridServerRegisterPost fetches the reply off
 * the UI thread, and onPostExecute acts on it back on the UI thread.
 */
package xyz.privoro.ember;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class UsernameActivity extends Activity {
	Context context;
	private TextView registrationInfo;
	private TextView control_info, inverters_info, wired_info;
	private EditText usernameContent;
	private RadioGroup allianceChoice;
	private ImageView factionLogoControl, factionLogoInverters, factionLogoWired;
	private Button sendReg;
	/**
	 * sessionkey and invitecode come from the intent extras; username and alliance are set on each
	 * submit and read again in onPostExecute to fill the tutorial's extras.
	 */
	String sessionkey = null;
	String invitecode = null;
	String username = null;
	String alliance = null;
	private CheckBox checkboxTerms;
	
	/**
	 * Static, so one pool with two streams is shared by every instance of this activity.
	 */
	private static SoundPool spool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
	/**
	 * Set to true by the first load-complete callback and never reset in this class, so later
	 * instances find it already true and play at once.
	 */
	private static boolean soundPoolReady = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.username);
		
		context = getApplicationContext();
		registrationInfo = (TextView)findViewById(R.id.registration_info);
		// Html.fromHtml renders the coloured word and the line breaks in the greeting.
		registrationInfo.setText(Html.fromHtml("Welcome to <font color=\"#E15B18\">Ember</font>.<br />Choose your username and alliance.<br /><br />Username:")); 
		usernameContent = (EditText)findViewById(R.id.uname);
		allianceChoice = (RadioGroup)findViewById(R.id.alliance_radio);
		factionLogoControl = (ImageView)findViewById(R.id.factionLogoControl);
		factionLogoInverters = (ImageView)findViewById(R.id.factionLogoInverters);
		factionLogoWired = (ImageView)findViewById(R.id.factionLogoWired);
		
		control_info = (TextView)findViewById(R.id.control_info);
		inverters_info = (TextView)findViewById(R.id.inverters_info);
		wired_info = (TextView)findViewById(R.id.wired_info);
		
		allianceChoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// find which radio button is selected
				View radioButton = allianceChoice.findViewById(checkedId);
				// Maps the checked id to its child index and back to the RadioButton; the
				// lower-cased label is the faction name, so a button labelled Wired gives wired.
				int radioId = allianceChoice.indexOfChild(radioButton);
				RadioButton btn = (RadioButton) allianceChoice.getChildAt(radioId);
				alliance = btn.getText().toString().toLowerCase();
				if (alliance.equals("control")) {
					factionLogoControl.setVisibility(View.VISIBLE);
					factionLogoInverters.setVisibility(View.GONE);
					factionLogoWired.setVisibility(View.GONE);
					control_info.setVisibility(View.VISIBLE);
					inverters_info.setVisibility(View.GONE);
					wired_info.setVisibility(View.GONE);
				} else if (alliance.equals("inverters")) {
					factionLogoControl.setVisibility(View.GONE);
					factionLogoInverters.setVisibility(View.VISIBLE);
					factionLogoWired.setVisibility(View.GONE);
					control_info.setVisibility(View.GONE);
					inverters_info.setVisibility(View.VISIBLE);
					wired_info.setVisibility(View.GONE);
				} else if (alliance.equals("wired")) {
					factionLogoControl.setVisibility(View.GONE);
					factionLogoInverters.setVisibility(View.GONE);
					factionLogoWired.setVisibility(View.VISIBLE);
					control_info.setVisibility(View.GONE);
					inverters_info.setVisibility(View.GONE);
					wired_info.setVisibility(View.VISIBLE);
				}
			}
		});
		
		checkboxTerms = (CheckBox) findViewById(R.id.checkbox_terms);
		// Makes links in the checkbox label tappable.
		checkboxTerms.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		sendReg = (Button)findViewById(R.id.sender);
		
		setUpSounds();
		// Plays sample id 2, checking every 500 ms until the pool is ready.
		playSoundDelayed(2, 500);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			sessionkey = extras.getString("sessionkey");
			invitecode = extras.getString("invitecode");
		}
	}
	
	// plays a sound once the pool has loaded, checking again after the given delay until then
	private static void playSoundDelayed(final int soundId, final long millisec) {
		// new Handler() binds to the calling thread's looper, so when this is called from onCreate
		// the retries run on the UI thread.
		final Handler mHandler = new Handler();
		Runnable mDelayedTimeTask = new Runnable() {
 			@Override
			public void run() {
				if(soundPoolReady) {
					spool.play(soundId, 1, 1, 0, 0, 1);
				}
				else {
					mHandler.postDelayed(this, millisec);
				}
			}
		};
		// The first check runs at once and synchronously; only when the pool is not ready does the
		// task reschedule itself, and it repeats until soundPoolReady becomes true.
		mDelayedTimeTask.run();
	}

	public void setUpSounds() {
		spool.load(this, R.raw.button, 1);
		spool.load(this, R.raw.welcome_to_ember, 2);
		// The listener is attached after both load calls and flags readiness on the first
		// completed load, whichever sample it is.
		spool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundPoolReady = true;
            }
		});
	}
	
	/**
	 * Enables the send button exactly while the terms box is checked.
	 */
	public void onCheckboxClicked(View view) {
		// Is the view now checked?
	    boolean checked = ((CheckBox) view).isChecked();
	    
	    if(checked) {
	    	sendReg.setEnabled(true);
	    }
	    else {
	    	sendReg.setEnabled(false);
	    }
	}

	/**
	 * Reads the checked radio button again instead of relying on the listener's last value, then
	 * validates the username before any request is made.
	 */
	public void relayRegistration(View view) {
		spool.play(1, 1, 1, 0, 0, 1);
		
		username = usernameContent.getText().toString();
		int checkedId = allianceChoice.getCheckedRadioButtonId();
		// find which radio button is selected
		View radioButton = allianceChoice.findViewById(checkedId);
		int radioId = allianceChoice.indexOfChild(radioButton);
		RadioButton btn = (RadioButton) allianceChoice.getChildAt(radioId);
		alliance = btn.getText().toString().toLowerCase();

		// username must be alphanumeric with spaces allowed
		boolean hasNonAlpha = username.matches("^.*[^a-zA-Z0-9 ].*$");

		// The pattern matches any string holding a character other than a letter, digit or space.
		// So Volt 9 passes, while volt_9 sets hasNonAlpha and is rejected, as is an empty name.
		if (!username.isEmpty() && !hasNonAlpha) {
			HttpPost httppost = new HttpPost("https://game-server.example/register.php");
			httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("token", sessionkey));
			nameValuePairs.add(new BasicNameValuePair("code", invitecode)); 
			nameValuePairs.add(new BasicNameValuePair("username", username)); 
			nameValuePairs.add(new BasicNameValuePair("faction", alliance)); 

			try {
				// The four pairs become the form-encoded body; an encoding failure is only logged
				// and the task still runs.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			powergridServerRegisterPost task = new powergridServerRegisterPost();
			task.execute(new HttpPost[] { httppost });
		} else {
			registrationInfo.setText("Invalid username.");
		}
	}
	
	public class powergridServerRegisterPost extends AsyncTask<HttpPost, Void, String>{
		/**
		 * Reads the body the same way as the invite task: lines are joined with trailing newlines,
		 * the result is null on any exception, and the stream and connections are closed in
		 * finally.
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
					
					// A body that is not a JSON object, or that has no REGISTER array, shows the
					// connection message.
					JSONArray jArray = main.getJSONArray("REGISTER");
					for (int i = 0; i < jArray.length(); ++i) {
						JSONObject rec;
						try {
							rec = jArray.getJSONObject(i);
							boolean valid = rec.getBoolean("valid");

							if (valid == true) {
								// A valid record starts the tutorial with a fresh account's
								// values: zero energy and counters, level 1, empty upgrade and
								// generator strings, no redeemed ordnance, not a superuser, and
								// tutorial set to true.
								registrationInfo.setText("Launching Ember tutorial...");
								Intent intent = new Intent(context, EmberDemoActivity.class);
								intent.putExtra("username", username);
								intent.putExtra("userenergy", 0); 
								intent.putExtra("userlifetimeenergy", 0);
								intent.putExtra("userlevel", 1);
								intent.putExtra("userupgrades", ""); // string
								intent.putExtra("userunconfirmedgens", 0);
								intent.putExtra("usergens", ""); // string
								intent.putExtra("userxemps", 0);
								intent.putExtra("userxdeltas", 0);
								intent.putExtra("userxflares", 0);
								intent.putExtra("userxaugs", 0);
								intent.putExtra("userinvites", 0);
								intent.putExtra("userfaction", alliance); // string
								intent.putExtra("userredeemedordnance", false);
								intent.putExtra("superuser", false);
								intent.putExtra("sessionkey", sessionkey); // string
								intent.putExtra("tutorial", true); 
								startActivity(intent);
								// finish removes this screen, so Back does not return to
								// registration.
								finish();

							} else {
								// Any record whose valid field is false is reported as an
								// unavailable username.
								registrationInfo.setText("Username unavailable.");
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
