/*
 * Full-screen video player driven by intent extras. It takes a url, strips the file scheme, and
 * plays either a packaged asset or a local file into a SurfaceView. Playback begins only after
 * three things hold: the surface exists, the player is prepared, and a non-zero video size has
 * been reported. The last two may arrive in either order. Every exit path (done button, back, stop
 * or cancel intents, completion, onStop and errors) sets a result code and calls finish, which
 * releases the player. The done button is shown only when the controls extra is true.
 */
package com.melrivex.pirlview.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.melrivex.pirlview.R;

import java.io.File;

public abstract class VideoActivity extends Activity implements
MediaPlayer.OnBufferingUpdateListener,
MediaPlayer.OnCompletionListener,
MediaPlayer.OnPreparedListener,
MediaPlayer.OnVideoSizeChangedListener,
SurfaceHolder.Callback {

	/**
	 * Result codes set before finishing: normal completion, a stop by the user or another intent,
	 * and failure with an error extra.
	 */
	public static final int RESULT_VIDEO_COMPLETED = 1;

	public static final int RESULT_VIDEO_STOPPED = 2;
	public static final int RESULT_VIDEO_ERROR = 4;

	private static final String TAG = "VideoActivity";
	private int videoWidth;
	private int videoHeight;
	private MediaPlayer mediaPlayer;
	private SurfaceHolder holder;
	private String url;
	private Bundle extras;

	private Activity ctx;

	/**
	 * Both flags must be true before playback starts; doCleanUp clears them, and starting playback
	 * resets readiness.
	 */
	private boolean isVideoSizeKnown = false;
	private boolean isVideoReadyToBePlayed = false;

	private boolean controls;

	private Button doneButton;

	private SurfaceView surfaceView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ctx = this;

		Log.i(TAG, "onCreate");

		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);        


		// Get the URL from the intent extras.
		extras = getIntent().getExtras();
		url = extras.getString("url");

		Log.d(TAG, "Should be playing video " + url);
		url = url.replace("file://", "");

        setContentView(R.layout.video);

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Playback is not set up here; surfaceCreated on this callback calls prepareVideo once the
        // surface can take the display.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		controls = extras.getBoolean("controls");

		doneButton = (Button) findViewById(R.id.button_done);
		// getBoolean yields false when the extra is absent, so the button is hidden unless the
		// caller asks for controls.
		if (!controls) {
			doneButton.setVisibility(View.GONE);
			doneButton.invalidate();
		}

		// Set up the button for tapping "done"
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ctx.setResult(RESULT_VIDEO_STOPPED, getIntent());
				finish();
			}
		});

	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Need to handle a new intent request to stop the video as there could be multiple videos playing
		// If we dont get the correct url through then we ignore.
		String action = intent.getExtras().getString("action");
		// Intents without an action extra are ignored, and cancel stops this player whatever url
		// it carries.
		if (action != null) {
			if (action.equals("stop")) {
				Log.i(TAG, "Received stop message");
				String urlIn = intent.getExtras().getString("url");
				// Stopping only happens for the URL of this player, compared without its scheme as
				// the stored one is, so other videos keep playing.
				if (urlIn != null && urlIn.replace("file://", "").equals(url)) {
					setResult(RESULT_VIDEO_STOPPED, intent);
					finish();
				} else {
					Log.i(TAG, "Not stopping as the url (" + urlIn + ") doesn't match the one that's playing");
				}
			} else if (action.equals("cancel")) {
				Log.i(TAG, "Received cancel message");
				setResult(RESULT_VIDEO_STOPPED, intent);
				finish();
			} else {
				Log.i(TAG, "Got unknown newIntent message");
			}
		}
	}

	/**
	 * Overridden so that every exit path first detaches the listeners and releases the player; the
	 * zero transitions suppress the exit animation.
	 */
	public void finish() {

		Log.i(TAG, "Destroying..");

		if (mediaPlayer != null) {
			mediaPlayer.setOnBufferingUpdateListener(null);
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.setOnVideoSizeChangedListener(null);
			mediaPlayer.release();
			mediaPlayer = null;
			surfaceView = null;
		}

		super.finish();
		overridePendingTransition( 0, 0 );
	}


	private void prepareVideo() {

		// Resets the size and readiness flags so that both callbacks must arrive again for this
		// new player.
		doCleanUp();

		Intent intent = this.getIntent();
		try {
			mediaPlayer = new MediaPlayer();

			// Assets
			if (url.startsWith("/android_asset/")) {
				String f = url.substring("/android_asset/".length());
				AssetFileDescriptor afd = getAssets().openFd(f);
				try {
					mediaPlayer.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
				} finally {
					// The player keeps its own copy of the descriptor.
					afd.close();
				}

				// Local files (e.g. downloaded)
			} else {
				Log.i(TAG, "Going to play video from url " + url);

				File f = new File(url);
				// A missing file or a directory ends the activity with RESULT_VIDEO_ERROR and a
				// "File not found" error extra.
				if (!(f.exists() && f.isFile())) {
					String message = "File not found";
					Log.e(TAG, message);
					intent.putExtra("error", message);
					this.setResult(RESULT_VIDEO_ERROR, intent);
					finish();
					return;
				}
				mediaPlayer.setDataSource(url);
			}

			// The surface already exists here because prepareVideo runs from surfaceCreated.
			mediaPlayer.setDisplay(holder);

			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// Prepares without blocking; playback starts later from onPrepared or
			// onVideoSizeChanged.
			mediaPlayer.prepareAsync();

		} catch (Exception ex) {
			// Any failure, such as an unopenable asset or a bad data source, reports
			// RESULT_VIDEO_ERROR with the exception message.
			String message = "Error opening video " + ex.getMessage();
			Log.e(TAG, message, ex );
			intent.putExtra("error", message);
			this.setResult(RESULT_VIDEO_ERROR, intent);
			finish();
		}
	}

	// Implement the MediaPlayer listeners and SurfaceHolder.Callback

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, "onBufferingUpdate percent:" + percent);
	}

	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion called");
		this.setResult(RESULT_VIDEO_COMPLETED, getIntent());
		finish();
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called. Size is (" + width + "," + height + ")");
		// A zero dimension is ignored and does not mark the size as known, so playback waits for a
		// valid report.
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		isVideoSizeKnown = true;
		videoWidth = width;
		videoHeight = height;
		// Whichever of this callback and onPrepared arrives second starts playback.
		if (isVideoReadyToBePlayed && isVideoSizeKnown) {
			startVideoPlayback();

			int videoWidth = mediaPlayer.getVideoWidth();
			int videoHeight = mediaPlayer.getVideoHeight();
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

			ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
			lp.width = screenWidth;
			// The surface fills the screen width and keeps the video's aspect ratio: a 640x360
			// video on a 1080-pixel-wide screen gives 360/640 x 1080 = 607.5, truncated to 607.
			lp.height = (int)(( (float) videoHeight / videoWidth ) * screenWidth);
			Log.i(TAG, "The video height is " + lp.height + " and the width is " + lp.width);
			surfaceView.setLayoutParams(lp);

			// With readiness cleared, later size reports only update the fields and never restart
			// playback.
			isVideoReadyToBePlayed = false;
		}
	}

	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared called");
		isVideoReadyToBePlayed = true;
		// Mirrors onVideoSizeChanged: when the size is already known, playback starts here with
		// the same width-fitted layout.
		if (isVideoReadyToBePlayed && isVideoSizeKnown) {
			startVideoPlayback();
			int videoWidth = mediaPlayer.getVideoWidth();
			int videoHeight = mediaPlayer.getVideoHeight();
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

			ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
			lp.width = screenWidth;
			lp.height = (int) (((float)videoHeight / videoWidth) * screenWidth);
			Log.i(TAG, "The video height is " + lp.height + " and the width is " + lp.width);
			surfaceView.setLayoutParams(lp);

			isVideoReadyToBePlayed = false;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		prepareVideo();

	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		// Leaving the foreground counts as completion, so the activity finishes with
		// RESULT_VIDEO_COMPLETED rather than pausing.
		setResult(RESULT_VIDEO_COMPLETED, getIntent());
		finish();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player only if finish has not already released it and set it to null.
		releaseMediaPlayer();
		doCleanUp();
		Log.i(TAG, "destroy..");
	}

	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void doCleanUp() {
		videoWidth = 0;
		videoHeight = 0;
		isVideoReadyToBePlayed = false;
		isVideoSizeKnown = false;
	}

	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		// Sizes the surface buffer to the reported video dimensions before starting.
		holder.setFixedSize(videoWidth, videoHeight);
		mediaPlayer.start();
	}

	@Override
	public void onBackPressed() {
		// Back acts like the done button: it sets the stopped result and then finishes.
		this.setResult(RESULT_VIDEO_STOPPED, getIntent());
		finish();
	}
}
