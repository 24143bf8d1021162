package net.talveren.asdk.webview;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;

/**
 * Plays one raw sound resource on a MediaPlayer, with a loop count and volume fades.
 * Create and use it on one looper thread: the player reports its completion there.
 * A fade runs on the calling thread and returns once the volume has reached its target.
 */
public class WebViewAppSoundManager {
	private static final long FADE_STEP_MS = 50;

	private MediaPlayer mMediaPlayer;
	private final String mFileName;
	private float mLeftVolume = 1.0f;
	private float mRightVolume = 1.0f;
	private float mFadeInLeftVolume;
	private float mFadeInRightVolume;
	private float mFadeInDuration = 0.0f;
	private float mFadeOutDuration = 0.0f;
	// times to play; -1 is endless
	private int mLoopCount = -1;
	private int mPlayedCount = 0;
	private boolean mIsPaused = false;

	public WebViewAppSoundManager(Context context, int rawResId, String fileName) {
		mFileName = fileName;
		// MediaPlayer.create returns null when the resource cannot be opened, so every method
		// checks for a null player.
		mMediaPlayer = MediaPlayer.create(context, rawResId);
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mPlayedCount++;
					// With loop count 3, the sound restarts after the first and second completions
					// and is released after the third. Counts 0 and 1 both play it once.
					if (mPlayedCount < mLoopCount) {
						mp.start();
					} else {
						// This releases the player for good. Later calls to soundPlay() play
						// nothing.
						soundStop();
					}
				}
			});
		}
	}

	/** The player, or null once stopped or finished (or when the sound could not be opened). */
	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public String getCurrentPlayingFileName() {
		return mFileName;
	}

	public float getCurrentLeftVolume() {
		return mLeftVolume;
	}

	public float getCurrentRightVolume() {
		return mRightVolume;
	}

	public void soundSetFadeInTargetVolume(float left, float right) {
		mFadeInLeftVolume = left;
		mFadeInRightVolume = right;
	}

	public void setFadeOutDuration(float seconds) {
		mFadeOutDuration = seconds;
	}

	public void setFadeInDuration(float seconds) {
		mFadeInDuration = seconds;
	}

	public void soundFadeOut() {
		fade(0.0f, 0.0f, mFadeOutDuration);
	}

	public void soundFadeIn() {
		fade(mFadeInLeftVolume, mFadeInRightVolume, mFadeInDuration);
	}

	private void fade(float left, float right, float seconds) {
		float fromLeft = mLeftVolume;
		float fromRight = mRightVolume;
		// Whole 50 ms steps, truncated: 1.0 s gives 20 steps, and 0.04 s or a negative duration
		// gives 0 steps, so the volume jumps straight to the target.
		int steps = (int) (seconds * 1000 / FADE_STEP_MS);
		// The loop ends early once the player is gone. The volumes are still recorded below.
		for (int i = 1; i <= steps && mMediaPlayer != null; i++) {
			SystemClock.sleep(FADE_STEP_MS);
			// Linear from the volume at the start of the fade: from 1.0 to 0.0 over 4 steps gives
			// 0.75, 0.5, 0.25, 0.0.
			soundSetVolume(fromLeft + (left - fromLeft) * i / steps, fromRight + (right - fromRight) * i / steps);
		}
		// Sets the exact target even when there were no steps.
		soundSetVolume(left, right);
	}

	public void soundPause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mIsPaused = true;
		}
	}

	public void soundResume() {
		// Resumes only a pause made here. It never starts a sound that was not playing.
		if (mMediaPlayer != null && mIsPaused) {
			mMediaPlayer.start();
			mIsPaused = false;
		}
	}

	public void soundSetVolume(float left, float right) {
		mLeftVolume = left;
		mRightVolume = right;
		if (mMediaPlayer != null) {
			mMediaPlayer.setVolume(left, right);
		}
	}

	public void soundPlay() {
		// a later fade-in returns to the volume it starts playing at, unless told otherwise
		soundSetFadeInTargetVolume(mLeftVolume, mRightVolume);
		if (mMediaPlayer != null) {
			// With -1 the player loops by itself, so no completion arrives to count. The looping
			// flag is set only here, so a loop count set while playing takes effect at the next
			// play.
			mMediaPlayer.setLooping(mLoopCount == -1);
			// Each play gets the full loop count again.
			mPlayedCount = 0;
			mIsPaused = false;
			mMediaPlayer.start();
		}
	}

	public void soundStop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void setLoopCount(int count) {
		mLoopCount = count;
	}
}
