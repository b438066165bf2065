/*
 * Reads the device's Android ID, posts it as a form to the sign-in endpoint from a background
 * task, and reads the JSON reply back on the main thread. A registered player goes to the game
 * screen with the whole player record copied into intent extras; anyone else goes to registration.
 * Both paths carry the session key, and this activity then finishes. If no readable reply comes
 * back, it stays open and shows a message in its info text.
 */
package xyz.privoro.ember;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONObject;

/**
 * The app's start: signs the device in at the game server, then opens registration for a new
 * device or the game for a registered one.
 */
public class MainActivity extends Activity {
	/**
	 * Written only in onPostExecute, when the sign-in fails.
	 */
	private TextView loginInfo;

	/**
	 * Puts a font from the assets in place of one of Typeface's default fonts, so every view that
	 * asks for that default gets the game's font.
	 */
	public static class FontsOverride {
		/**
		 * Replaces a static Typeface field, named by the caller, with a font loaded from the
		 * assets. Any failure, such as a missing asset or no field of that name, is printed and
		 * the default font stays.
		 */
		public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
			try {
				Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
				Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
				// The field is private, so reflection must open it before set; the target is null
				// because the field is static.
				staticField.setAccessible(true);
				staticField.set(null, font);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		loginInfo = (TextView)findViewById(R.id.login_info);

		// This per-device ID is the only value sent, so the server knows the player by the device
		// alone.
		String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		HttpPost httppost = new HttpPost("https://game-server.example/login.php");
		httppost.setHeader("Content-type", "application/x-www-form-urlencoded");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("device", device));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		powergridServerLoginPost task = new powergridServerLoginPost();
		// The post runs in doInBackground, off the main thread, because Android does not allow
		// network calls on the main thread.
		task.execute(new HttpPost[] { httppost });
	}

	/**
	 * Posts the sign-in off the main thread; back on it, opens the next screen, or says that the
	 * server could not be reached.
	 */
	public class powergridServerLoginPost extends AsyncTask<HttpPost, Void, String> {
		@Override
		protected String doInBackground(HttpPost... params) {
			InputStream inputStream = null;
			String result = null;
			try {
				HttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
				HttpResponse response = httpclient.execute(params[0]);
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				// readLine strips line breaks, so each line gets a newline added back.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing is best effort, and an error here is dropped so it cannot replace the
				// result.
				try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
			}
			// Null after any failure; onPostExecute then fails on it and shows the connection
			// message.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Expected reply: {"LOGIN":[{"sessionkey":..., "registered":..., player record}]}
				JSONObject rec = new JSONObject(result).getJSONArray("LOGIN").getJSONObject(0);
				String sessionkey = rec.getString("sessionkey");
				Intent intent;
				// The registered flag picks the screen: true opens the game with the player's
				// stats, and false opens registration with only the session key.
				if (rec.getBoolean("registered")) {
					intent = new Intent(MainActivity.this, EmberDemoActivity.class);
					intent.putExtra("username", rec.getString("username"));
					intent.putExtra("userenergy", rec.getInt("userenergy"));
					intent.putExtra("userlifetimeenergy", rec.getInt("userlifetimeenergy"));
					intent.putExtra("userlevel", rec.getInt("userlevel"));
					intent.putExtra("userupgrades", rec.getString("userupgrades"));
					intent.putExtra("userunconfirmedgens", rec.getInt("userunconfirmedgens"));
					intent.putExtra("usergens", rec.getString("usergens"));
					intent.putExtra("userxemps", rec.getInt("userxemps"));
					intent.putExtra("userxdeltas", rec.getInt("userxdeltas"));
					intent.putExtra("userxflares", rec.getInt("userxflares"));
					intent.putExtra("userxaugs", rec.getInt("userxaugs"));
					intent.putExtra("userinvites", rec.getInt("userinvites"));
					intent.putExtra("userfaction", rec.getString("userfaction"));
					intent.putExtra("userredeemedordnance", rec.getBoolean("userredeemedordnance"));
					intent.putExtra("superuser", rec.getBoolean("superuser"));
					// Signing in on this path starts the game without the tutorial.
					intent.putExtra("tutorial", false);
				} else {
					intent = new Intent(MainActivity.this, RegisterActivity.class);
				}
				intent.putExtra("sessionkey", sessionkey);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so Back from the next screen
				// does not return to the sign-in page.
				finish();
			} catch (Exception e) {
				// No reply (null) or one that can't be read: the server was not reached.
				loginInfo.setText("Unable to reach the Ember server. Check your connection and try again.");
			}
		}
	}
}
