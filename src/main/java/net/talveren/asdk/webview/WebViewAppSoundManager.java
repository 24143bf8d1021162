package net.talveren.asdk.webview;

import android.content.Context;
import android.media.MediaPlayer;

/** Plays one raw sound resource with volume fades. */
public class WebViewAppSoundManager {
	public WebViewAppSoundManager(Context context, int rawResId, String fileName) {
	}

	public MediaPlayer getMediaPlayer() {
		throw new UnsupportedOperationException("issue 5");
	}

	public String getCurrentPlayingFileName() {
		throw new UnsupportedOperationException("issue 5");
	}

	public float getCurrentLeftVolume() {
		throw new UnsupportedOperationException("issue 5");
	}

	public float getCurrentRightVolume() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void soundSetFadeInTargetVolume(float left, float right) {
		throw new UnsupportedOperationException("issue 5");
	}

	public void setFadeOutDuration(float seconds) {
		throw new UnsupportedOperationException("issue 5");
	}

	public void setFadeInDuration(float seconds) {
		throw new UnsupportedOperationException("issue 5");
	}

	public void soundFadeOut() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void soundFadeIn() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void soundPause() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void soundResume() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void soundSetVolume(float left, float right) {
		throw new UnsupportedOperationException("issue 5");
	}

	public void soundPlay() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void soundStop() {
		throw new UnsupportedOperationException("issue 5");
	}

	public void setLoopCount(int count) {
		throw new UnsupportedOperationException("issue 5");
	}
}
