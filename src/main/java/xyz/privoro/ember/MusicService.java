package xyz.privoro.ember;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

/**
 * The background music: the track plays in a loop while the service is started, and the game
 * pauses, resumes and stops it through the binder.
 */
public class MusicService extends Service {
	private final IBinder mBinder = new ServiceBinder();
	MediaPlayer mPlayer;
	/**
	 * This is the playback position in milliseconds, saved at pause. resumeMusic seeks back to it
	 * and stopMusic resets it to 0.
	 */
	private int length = 0;

	public class ServiceBinder extends Binder {
		MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		resumeMusic();
		// Each start command resumes the music. The system does not restart the service after
		// killing it.
		return START_NOT_STICKY;
	}

	public void pauseMusic() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			length = mPlayer.getCurrentPosition();
			mPlayer.pause();
		}
	}

	public void resumeMusic() {
		if (mPlayer == null) {
			// The player is created on first use and loops, so the track repeats until stopMusic.
			mPlayer = MediaPlayer.create(this, R.raw.music);
			mPlayer.setLooping(true);
		}
		if (!mPlayer.isPlaying()) {
			mPlayer.seekTo(length);
			mPlayer.start();
		}
	}

	public void stopMusic() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			// After release the player is cleared, so the next resumeMusic builds a new one.
			mPlayer = null;
		}
		length = 0;
	}

	@Override
	public void onDestroy() {
		stopMusic();
		super.onDestroy();
	}
}
