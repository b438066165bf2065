/*
 * Keeps the session key and invite code it was opened with and passes both on unchanged to the
 * name screen when the player continues.
 */
package xyz.privoro.ember;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The game's intro, between the invite code and the choice of name and alliance.
 */
public class IntroActivity extends Activity {
	String sessionkey = null;
	String invitecode = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		// Without extras both fields stay null and are passed on as null.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			sessionkey = extras.getString("sessionkey");
			invitecode = extras.getString("invitecode");
		}
	}

	public void continueIntro(View view) {
		Intent intent = new Intent(this, UsernameActivity.class);
		intent.putExtra("sessionkey", sessionkey);
		intent.putExtra("invitecode", invitecode);
		startActivity(intent);
		// Fades across instead of using the default transition.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
