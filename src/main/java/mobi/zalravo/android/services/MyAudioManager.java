package mobi.zalravo.android.services;

import android.content.Context;
import android.media.MediaPlayer;

import mobi.zalravo.android.smartliveapp.R;

/**
 * Plays the chat bubble sound.
 */
public class MyAudioManager {

	/*
	 * Play R.raw.new_bubble once; the player is released when the sound ends
	 */
	public void playAudio(Context context) {
		// create returns null when the sound cannot be prepared; then nothing plays.
		MediaPlayer mp = MediaPlayer.create(context, R.raw.new_bubble);
		if (mp == null)
			return;
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}
}
