/*
 * Plays one audio clip per instance through an Android MediaPlayer, loaded from the app's assets
 * or from a file path, with fade-in, fade-out, seek-then-play, and pause/resume. The constructor
 * sets the data source and starts asynchronous preparation. onPrepared then marks the player ready
 * and tells the PreparedListener, after which play, playFadeIn or the playFromPosition methods
 * start it. An int state field gates the playback actions, and the two DESTROY states let a stop
 * requested during preparation or a seek take effect when that callback arrives. Fades are
 * Runnables reposted on a Handler every fadeUpdateInterval seconds, coordinated through the
 * fadingOut flag and actualVolume, and stopping, errors and completion end in destroy.
 */
package com.melrivex.pirlview.plugins.AudioChannel;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.melrivex.pirlview.activities.PirlActivity;

import java.io.File;
import java.io.IOException;

public class ChannelAudioPlayer implements   MediaPlayer.OnCompletionListener,
												MediaPlayer.OnPreparedListener,
												MediaPlayer.OnErrorListener {
	
	private String TAG = "AudioPlayer";
	/**
	 * Incremented by each construction; the value copied into myCounter numbers the instance in
	 * toString and the logs.
	 */
	static private int counter = 0;
	private int myCounter;
	
	public interface PreparedListener {
		public void onPrepared( ChannelAudioPlayer cap );
	}
		
	/**
	 * removeChannelAudioPlayer can reach the listener twice for one player, since sendOnStopped
	 * calls it and then destroy calls it again before clearing the listener.
	 */
	public interface StatusListener { // Doubling up for removal from collections AND stopped states.
		public void removeChannelAudioPlayer( ChannelAudioPlayer cap );
		public void addChannelAudioPlayer( ChannelAudioPlayer cap );
		public void onFinished( ChannelAudioPlayer cap );
		public void onStopped( ChannelAudioPlayer cap );
	}
	
	private StatusListener statusListener = null;
	public PreparedListener onPreparedListener = null;
	
	/**
	 * Values held in state: NONE after a failed setup, PREPARING until onPrepared, READY until
	 * started, then RUNNING or PAUSED; SEEKING covers a playFromPosition seek, the two DESTROY
	 * values defer a stop to the pending callback, and MEDIA_STOPPED is set only by onCompletion.
	 */
	private static int MEDIA_NONE	 	= 0;
	private static int MEDIA_PREPARING 	= 1;
	private static int MEDIA_READY 		= 2;
	private static int MEDIA_RUNNING 	= 3;
	private static int MEDIA_PAUSED 	= 4;
	private static int MEDIA_STOPPED 	= 5;
	private static int MEDIA_SEEKING    = 6;
	private static int MEDIA_DESTROY_ON_PREPARED    = 7;
	private static int MEDIA_DESTROY_ON_SEEK_DONE    = 8;
	/**
	 * True while a fade-out Runnable is active; clearing it ends that fade at its next tick, and
	 * while it is true any fade-in Runnable stops.
	 */
	private boolean fadingOut;
	private boolean loop;
	
	private int state = MEDIA_NONE;
	
	private String audioFile = null;
	private long duration = -1;
	
	private MediaPlayer mPlayer = null;
	
	/**
	 * Seconds between fade ticks, so each fade Runnable is reposted every 100 ms.
	 */
	private double fadeUpdateInterval = 0.1;
	
	/**
	 * Fade level from 0 to 1 last applied, before fileVolume and channelVolume are multiplied in;
	 * every fader steps from this value.
	 */
	private double actualVolume = 1.0;
	private double fileVolume = 1.0;
	private double channelVolume = 1.0;
	
	private String file = "";
	private String originalUrl = "";
	
	/**
	 * Fade Runnables are posted here; the handler is read once when the instance is built.
	 */
	Handler handler = PirlActivity.getHandler();

	Context ctx = null;
	
	public ChannelAudioPlayer(Context inCtx, String inFile, String inOriginalUrl, double inVolume, boolean inLoop, StatusListener inStatusListener, PreparedListener inOnPreparedListener ) {
			ctx 	     = inCtx;
			file 	     = inFile;
			fileVolume   = inVolume;
			loop 		 = inLoop;
			statusListener = inStatusListener;
			onPreparedListener = inOnPreparedListener;
			originalUrl = inOriginalUrl;
			
			counter ++;
			myCounter =  counter;
			Log.w(TAG, this + " created.");
			
			mPlayer = new MediaPlayer();
			AssetFileDescriptor fd = null;
			
			boolean hasFileToStart = file.startsWith("file://");
			
			if ( file.startsWith("file:///android_asset/") || 
				 file.startsWith("/android_asset") ) {
				String f = "";
			
				// Strip the asset prefix to get the path inside the assets folder
				if ( hasFileToStart ) {
					f = file.substring(22);
				}
				else {
					f = file.substring(15);
				}
				try {
					fd = ctx.getAssets().openFd(f);
				} catch (IOException e) {
					Log.e( TAG, "Failed to open " + file + " with " + e );
					// Each setup failure returns with state MEDIA_NONE, before preparation and
					// before addChannelAudioPlayer, so the listener never hears of this player and
					// the play methods refuse it.
					setState( MEDIA_NONE );
					return;
				} 
				try {
					mPlayer.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} catch (IllegalArgumentException e) {
					Log.e( TAG, "Failed to set audio data source " + file + " with " + e );
					setState( MEDIA_NONE );
					return;
				} catch (IllegalStateException e) {
					Log.e( TAG, "Failed to set audio data source " + file + " with " + e );
					setState( MEDIA_NONE );
					return;
				} catch (IOException e) {
					Log.e( TAG, "Failed to set audio data source " + file + " with " + e );
					setState( MEDIA_NONE );
					return;
				} finally {
					// The player keeps its own copy of the descriptor.
					try { fd.close(); } catch (IOException e) {}
				}
			} else {
				
				String fileSys = file.replace("file://","");
				
				File f = new File( fileSys );
				
				if ( f.exists() == false) {
					Log.e( TAG, "The audio file doesn't exist " + fileSys );
					setState( MEDIA_NONE );
					return;
				}
				try {
					mPlayer.setDataSource( fileSys );
				} catch (IllegalArgumentException e) {
					Log.e( TAG, "Failed to set audio data source " + file + " with " + e );
					setState( MEDIA_NONE );
					return;
				} catch (IllegalStateException e) {
					Log.e( TAG, "Failed to set audio data source " + file + " with " + e );
					setState( MEDIA_NONE );
					return;
				} catch (IOException e) {
					Log.e( TAG, "Failed to set audio data source " + file + " with " + e );
					setState( MEDIA_NONE );
					return;
				}
			}
			
			// Listeners are attached after the data source is set and before prepareAsync, so they
			// are in place before preparation can finish.
			setState( MEDIA_PREPARING );

			mPlayer.setOnPreparedListener(this);
			// A looping player gets no completion callback, so it ends through a stop, an error or
			// destroy, never through onCompletion.
			if ( loop == false ) {
				mPlayer.setOnCompletionListener(this); // Avoid this if looping.
			}
			mPlayer.setOnErrorListener(this);
			mPlayer.setLooping( loop );
			
			try {
				// Preparation finishes later in onPrepared; a failure here is only logged and
				// leaves state at MEDIA_PREPARING.
				mPlayer.prepareAsync();
			} catch (Exception ex) {
				Log.e(TAG, this + " exception in prepareAsync " + ex );
			}
			if ( statusListener != null ) {
				statusListener.addChannelAudioPlayer( this );
			}
						
	}
	
	public boolean getLoop() {
		return loop;
	}
	public String getOriginalUrl() {
		return originalUrl;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		// Drops callbacks from a player that destroy has already released and nulled.
		if ( mp == null || mp != this.mPlayer || this.mPlayer == null ) {
			Log.e( TAG, this + " prepared AFTER it's been destroyed."); // TODO stop lots of retains. This is called after stop and destroy
			return;
		}
		
		// stopWithFade arrived during preparation, so the deferred stop happens now instead of
		// becoming ready.
		if ( state == MEDIA_DESTROY_ON_PREPARED ) {
			Log.e(TAG, this + " onPrepared at MEDIA_DESTROY_ON_PREPARED. Destroying.");
			sendOnStopped();
			return;
		}
		
		setState( MEDIA_READY );
		
		Log.i(TAG,  this + " prepared." );
		try {	
			duration = mPlayer.getDuration();
		} catch ( IllegalStateException ex ) {
			sendOnStopped();
			return;
		}
		
		// Starts at full fade level, so output volume is fileVolume times channelVolume until a
		// fade changes it.
		realSetVolume(1.0);
		if ( onPreparedListener != null ) onPreparedListener.onPrepared(this);
	}
	
	private void setState(int inState) {
		state = inState;
	}
	
	/**
	 * Ends the player at once whatever its fade; clearing fadingOut first makes a pending fade-out
	 * tick return without work, and because destroy nulls mPlayer and statusListener, later calls
	 * find nothing to stop or notify.
	 */
	public void forceStopIfFadingOut() { 
		
		// A little different ... so we can just check childAudioPlayer != null to avoid if destroyed.
		// sendOnStopped is safe to call multiple times
		fadingOut = false;
		sendOnStopped();
	}
	
	/**
	 * Detaches the callbacks before release; mPlayer being null afterwards is what onPrepared and
	 * the fade Runnables test for, and dropping both listeners stops any further notifications.
	 */
	public void destroy() {
		Log.i(TAG, this + " destroying");
		if ( mPlayer != null ) {
			mPlayer.stop();
			mPlayer.setOnCompletionListener(null);
	        mPlayer.setOnBufferingUpdateListener(null);
	        mPlayer.setOnSeekCompleteListener(null);
	        mPlayer.setOnErrorListener(null);
	        mPlayer.setOnPreparedListener(null);
			mPlayer.release();
			mPlayer = null;
		}
		if ( statusListener != null ) {
			statusListener.removeChannelAudioPlayer( this );
			statusListener = null;
		}
		onPreparedListener = null;
		Log.i(TAG, this + " destroyed");
	}
	
	@Override
	public String toString() {
		
		return "(" + myCounter + ")" + file.substring(  file.length() - 15 >= 0 ? file.length() - 15 : 0  );
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, audioFile + " onCompleted");
			// Only non-looping players get here; the listener's onFinished comes before destroy
			// removes and releases the player.
			setState( MEDIA_STOPPED );
		if ( statusListener != null ) statusListener.onFinished( this );
			destroy();
	}
	public double getElapsedTime() {
		// e.g. 2750 ms gives 2.
		return mPlayer.getCurrentPosition() / 1000; // Elapsed time in seconds without parts of a second
	}
	public double getElapsedAmount() {
		// Fraction played, e.g. 30000 ms of a 120000 ms clip gives 0.25; it is 0 until onPrepared
		// has read a positive duration.
		return duration > 0 ? (double)mPlayer.getCurrentPosition() / duration  : 0;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, this + "AudioPlayer.onError(" + what + ", " + extra + ")");

			// Any player error ends this instance; returning false reports the error to
			// MediaPlayer as not handled.
			sendOnStopped();
		return false;
	}
	/**
	 * Notifies onStopped and removal, then releases the player through destroy.
	 */
	private void sendOnStopped() {
		Log.i(TAG, this + " sendOnStopped");
		if ( statusListener != null  ) {
			statusListener.onStopped( this );
			statusListener.removeChannelAudioPlayer( this );
		}
		destroy();
	}
		
	private void realSetVolume(double inVol ) {
		if ( inVol < 0.0 ) {
			inVol = 0.0;
		}
		if ( inVol > 1.0 ) {
			inVol = 1.0;
		}
	
		// Output gain is fade level times fileVolume times channelVolume clamped to 0..1, e.g. 0.5
		// × 0.8 × 1.0 gives 0.4, while a product above 1 is capped at 1.
		float volToSet = (float)(inVol * fileVolume * channelVolume);		
		
		if ( volToSet < 0 ) {
			volToSet = 0;
		}
		if ( volToSet > 1 ) {
			volToSet = 1;
		}
		
		Log.d(TAG, this + " volume(" + volToSet + ")"); // Not the actualVolume as this also factors volumes
			try {
				if ( mPlayer != null ) { 
					mPlayer.setVolume( volToSet, volToSet );
				}
			} catch (Exception ex) {
				Log.e(TAG, this + " realSetVolume exception mPlayer.setVolume " + ex );
				return;
			}
		// Only the fade level is stored, and only when setVolume did not throw; with no player it
		// is still stored.
		actualVolume = inVol;
	}
	
		
	public void stopWithFade( final double outTime ) {
		
		if ( mPlayer != null ) {
		
			// Only a RUNNING player fades; PREPARING and SEEKING just mark the stop for the
			// pending callback, and READY or PAUSED players are left as they are.
			if ( state == MEDIA_PREPARING ) {
				Log.e(TAG, this + " stopWithFade but not prepared yet.");
				setState( MEDIA_DESTROY_ON_PREPARED ); // Flags OnPrepared to destroy
			}
			else if ( state == MEDIA_SEEKING ) {
				Log.e(TAG, this + " stopWithFade still seeking. Destroying.");
				setState( MEDIA_DESTROY_ON_SEEK_DONE );
			}
			else if ( state == MEDIA_RUNNING ) {
				
				Log.i(TAG, this + " stopWithFade(" + outTime + ")");
				// Step per tick, e.g. outTime 2 gives 0.05, so a fade from full volume ends after
				// 20 ticks of 100 ms.
				final double fadeStep = fadeUpdateInterval/outTime;
				
				fadingOut = true;
				final Runnable fader = new Runnable() {
					public void run() {
						
						// Break if stopping/destroyed.
						if ( fadingOut == true && mPlayer != null ) {
								
							double newVol = actualVolume-fadeStep;
							realSetVolume( newVol );
							// The last tick sets volume 0 through the clamp and then stops the
							// player via sendOnStopped.
							if ( newVol > 0 ) { 
								handler.postDelayed( this, (long)(fadeUpdateInterval*1000) );
							}
							else {
								if ( fadingOut == true ) {
									fadingOut = false; // Flag that we've finished it
									// This is an exit point.
									Log.i(TAG, ChannelAudioPlayer.this + " fade out complete");
									sendOnStopped();
								}
							}
						}
					}		
				};		
				handler.postDelayed( fader, (long)(fadeUpdateInterval*1000) );
			}
			else {
				Log.w(TAG, this + " can't fade out as not MEDIA_RUNNING..");
			}			
		}
	}
	

	
	public void carryOnPlaying() {
		// The re-fade lasts one second: a step of 0.1 per 100 ms tick, rising from whatever level
		// the fade-out had reached.
		double inTime = 1;
		if ( state == MEDIA_RUNNING ) {
			
			if ( fadingOut ) {
				Log.i(TAG,  this + " carryOnPlaying, cancelling fade out and re-fading in." );
				// Clearing the flag halts the fade-out Runnable at its next tick and lets this
				// fade-in run; a new stopWithFade sets it again and halts this one.
				fadingOut = false;
				final double fadeStep = fadeUpdateInterval/inTime;
				final Runnable fader = new Runnable() {
					public void run() {

						// Break if stopping/destroyed.
						if ( mPlayer != null && fadingOut == false ) {
									
							double newVol = actualVolume+fadeStep;
							realSetVolume( newVol );
							if ( newVol < 1.0 ) {
								handler.postDelayed( this, (long)(fadeUpdateInterval*1000) );
							}
							else  { // FIXME maybe consider resetting fadingOut?
								Log.i(TAG, ChannelAudioPlayer.this + " re-fade in complete");
							}
						}
					}		
				};		
				handler.postDelayed( fader, (long)(fadeUpdateInterval*1000) );	
			}
			else {
				Log.i(TAG, " carryOnPlaying. Doing nothing as it's already playing" );
			}
		} else {
			Log.e(TAG,  this  + " can't carryOnPlaying as not MEDIA_RUNNING" );		
		}
	}
	
	public void playFadeIn(double inTime) {
	
		if ( state == MEDIA_READY ) {
			
			Log.i(TAG,  this + " playFadeIn." );
			// Volume is zeroed before start so the clip does not begin audibly, and again after
			// start.
			realSetVolume( 0 );
			
			// e.g. inTime 2 gives 0.05 per tick and 20 ticks to full level; the first tick is
			// posted only after start succeeds.
			final double fadeStep = fadeUpdateInterval/inTime;
				
				final Runnable fader = new Runnable() {
					public void run() {
						
						// Break if stopping/destroyed.
						if ( mPlayer != null && fadingOut == false ) {
								
							double newVol = actualVolume+fadeStep;
							realSetVolume( newVol );
							if ( newVol < 1.0 ) {
								handler.postDelayed( this, (long)(fadeUpdateInterval*1000) );
							}
							else  { // FIXME maybe consider resetting fadingOut?
								Log.i(TAG, ChannelAudioPlayer.this + " fade in complete");
							}
						}
					}		
				};
				
				
			Log.i(TAG,  this  + " mPlayer start.");
			try {
				mPlayer.start();
			} catch (Exception ex) {
				Log.e(TAG, this + " playFadeIn exception mPlayer.start " + ex );
				// A failed start ends the player, as it does in play, pause and resume.
				sendOnStopped();
				return;
			}
			realSetVolume( 0 );
			setState( MEDIA_RUNNING );			
			handler.postDelayed( fader, (long)(fadeUpdateInterval*1000) );	
		}
		else {
			Log.e(TAG, "Can't play fade in audio if not MEDIA_READY");
		}
	}
	
	public String getUrl( ) {
		return file;
	}
	
	public void play() {
	
		if ( mPlayer != null ) {
			if ( state == MEDIA_READY ) {
				
				Log.i(TAG,  this + " play." );
				try {
					mPlayer.start();
				} catch (Exception ex) {
					Log.e(TAG, this + " play exception mPlayer.start " + ex );
					sendOnStopped();
					return;
				}
				setState( MEDIA_RUNNING );			
			}
			else {
				Log.w(TAG, "Can't start audio if not MEDIA_READY");
			}			
		}
	}
	public void pause() {
	
		if ( mPlayer != null ) {
			if ( state == MEDIA_RUNNING ) {
				
				Log.i(TAG,  this + " pause" );
				try {
					mPlayer.pause();
				} catch (Exception ex) {
					Log.e(TAG, this + " pause exception mPlayer.pause " + ex );
					sendOnStopped();
					return;
				}
				setState( MEDIA_PAUSED );
			}
			else if ( state == MEDIA_READY ) {
				// A READY player that was never started is marked PAUSED without touching
				// MediaPlayer, so a later resume starts it.
				Log.i(TAG,  this + " set to paused though not playing (prob because added while channel paused). This is allowed" );
				setState( MEDIA_PAUSED );
			} else {
				Log.w(TAG, "Can't pause audio if not MEDIA_RUNNING");
			}
		}
	}
	
	public void resume() {
	
		if ( mPlayer != null ) {
			if ( state == MEDIA_PAUSED ) {
				
				Log.i(TAG,  this + " resume" );
				try {
					mPlayer.start();
				} catch (Exception ex) {
					Log.e(TAG, this + " resume exception mPlayer.start " + ex );
					sendOnStopped();
					return;
				}
				setState( MEDIA_RUNNING );
			} else {
				Log.w(TAG, "Can't resume audio if not MEDIA_PAUSED");
			}
		}
	}
	
	/**
	 * Seeks to the start without changing state or installing a seek listener, so playback carries
	 * on from 0 in its current state; a failed seek is only logged.
	 */
	public void forceRestart() {
		
		if ( mPlayer != null ) {
	
			try {
				mPlayer.seekTo(0);
			} catch (Exception ex) {
				Log.e(TAG, this + " playFromPosition exception mPlayer.seekTo " + ex );
				return;
			}
		}		
	}
	
	/**
	 * Works only from READY: state becomes SEEKING until onSeekComplete, which then pauses, fades
	 * in or plays, while a stopWithFade during the seek sets MEDIA_DESTROY_ON_SEEK_DONE so the
	 * callback stops the player instead.
	 */
	private void playFromPosition(double playPosition, final boolean doFade, final double fadeTimeSeconds, final boolean stayPaused ) {
		
		if ( mPlayer != null ) {
		
			if ( state == MEDIA_READY ) {
				
					if ( mPlayer != null ) {
						
						state = MEDIA_SEEKING;
						try {
							mPlayer.setOnSeekCompleteListener( new MediaPlayer.OnSeekCompleteListener() {
																	@Override
								 									public void onSeekComplete(MediaPlayer mp) {
																		
								  									if ( state == MEDIA_DESTROY_ON_SEEK_DONE  ) {
								  										
								  										Log.e(TAG, this + " destroying because MEDIA_DESTROY_ON_SEEK_DONE");
								  										sendOnStopped();
								  									}			
								  									else if ( state == MEDIA_SEEKING ) {						
								  										Log.i(TAG, ChannelAudioPlayer.this + " onSeekComplete");
								  										setState( MEDIA_READY );
								  										// The listener is detached once used, so a later
								  										// forceRestart seek does not run this logic again.
								  										mp.setOnSeekCompleteListener(null);
								  										// Goes through pause, which marks a READY player
								  										// PAUSED so that resume starts it later.
								  										if ( stayPaused ) {
								  											Log.i(TAG, this + " is ready to play when unpaused.");
								  											pause();
								  										} else {
								  											if ( doFade ) {
								  												playFadeIn( fadeTimeSeconds );
								  											} else {
								  												play();
								  											}
								  										} 
								  									}
								  									else {
								  										Log.e(TAG, this + " tried to onSeekComplete when not in seeking state");
								  									}
																}
															});
							// Position is in seconds, e.g. 2.5 seeks to 2500 ms.
							mPlayer.seekTo( (int)(playPosition * 1000)  );
						} catch (Exception ex) {
							Log.e(TAG, this + " playFromPosition exception mPlayer.seekTo " + ex );
							sendOnStopped();
						}
					}
				}
				else {
					Log.e(TAG, this + " Can't playFromPosition if not MEDIA_READY");
				}		
			}
	}
	
	public void playFromPosition(double playPosition, boolean stayPaused) {
		Log.i(TAG, this + " playFromPosition(" + playPosition + ")");
		playFromPosition( playPosition, false, 0, stayPaused );
	}
	
	public void playFadeInFromPosition( double playPosition, double inTime, boolean stayPaused){
		Log.i(TAG, this + " playFadeInFromPosition(" + playPosition + "," + inTime + ")");
		playFromPosition( playPosition, true, inTime, stayPaused );
	}

	/**
	 * Reapplies the current fade level with the new channel gain, so a fade in progress continues
	 * from the same level.
	 */
	public void setChannelVolume( double vol ) {
		channelVolume = vol;
		realSetVolume( actualVolume );
	}
	

}
