package com.melrivex.pirlview.plugins.AudioChannel;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

/**
 * AudioChannel supports playing ChannelAudioPlayers - one at a time!
 */
public class AudioChannel implements ChannelAudioPlayer.StatusListener {
    public static final String TAG = "AudioChannel";
    private static int counter = 0;
    /*
     * The interface
     */
    public interface AudioChannelListener {
        public void onAudioPlaybackFinished(String originalUrl);
    }
    private ChannelAudioPlayer current = null;
    private AudioChannelListener listener;
    private double inTime = 3;
    private double outTime = 3;
    private HashMap<String, Double> urlToElapsed = new HashMap<String,Double>();
    private boolean isPaused = false;
    private Context ctx = null;
    private ArrayList<ChannelAudioPlayer> activeList = new ArrayList<ChannelAudioPlayer>();
    private boolean pausedByGoingIntoBackground = false;
    private double channelVolume = 1.0;

    /*
     * For logging
     */
    private int myCounter;

    public AudioChannel(Context ctx) {
        Log.i(TAG,"Created AudioChannel");
        this.ctx = ctx;
        // myCounter numbers channels in creation order for logs only; the static counter is not
        // synchronised.
        this.myCounter = counter;
        counter ++;
    }

    /**
     *
     * @param c The ChannelAudioPlayer to set as the Current one. Doing this will stop the old ChannelAudioPlayer with a fade
     *          To clear it, provide null
     */
    private void setCurrent(ChannelAudioPlayer c) {
        // The outgoing player fades over outTime seconds and stays in activeList until it reports
        // removal, so two players can sound at once during a crossfade.
        if (this.current != null) {
            this.current.stopWithFade(this.outTime);
        }
        if (c == null) {
            // Just a log
            Log.i(TAG,"Current: (NULL)");
        } else {
            Log.i(TAG,"Current: " + c.toString());
        }
        this.current = c;
    }

    public String toString() {
        return "(" + this.myCounter + ") Channel";
    }

    /**
     * Look for a ChannelAudioPlayer with this url
     */
    private ChannelAudioPlayer getChannelAudioPlayer(String url) {
        try {
            // activeList can change under this loop through addChannelAudioPlayer or
            // removeChannelAudioPlayer callbacks; on that exception the search gives up and
            // returns null, which makes add create a new player.
            for (ChannelAudioPlayer cap: this.activeList) {
                if (cap.getUrl().equals(url)) {
                    return cap;
                }
            }
        } catch (ConcurrentModificationException e) {
            /*
             * ChannelAudioPlayers can call back to us, and a release can happen in the middle of our
             * for loop
             * So be ready to catch it
             */
            Log.e(TAG, this + " ConcurrentModificationException while looking for getChannelAudioPlayer");
        }
        return null;
    }

    /********************************************************************************
     *
     *
     * PUBLIC API
     */

    public void add(String urlAudio, String originalUrl, boolean loop,
                    boolean alwaysFadeIn, double volume, boolean fromStart) {
        Log.i(TAG,"add url:" + urlAudio + " loop:" + loop + " alwaysFadeIn:" + alwaysFadeIn + " volume:" + volume
                + " fromStart:" + fromStart);

        // First - if we are paused, deal with existing one
        if (this.isPaused) {
            // While paused, fading players would never finish their fade, so they are stopped
            // outright before a new sound is chosen. Each stop takes the player out of
            // activeList, so the loop walks a copy.
            for(ChannelAudioPlayer c: new ArrayList<ChannelAudioPlayer>(this.activeList)) {
                c.forceStopIfFadingOut();
            }
        }

        if (urlAudio == null) {
            // If audio url is null, just stop current audio
            this.setCurrent(null);
        } else {
            // If audio exists, create ChannelAudioPlayer if we need to
            ChannelAudioPlayer reuser = this.getChannelAudioPlayer(urlAudio);

            // A url already in activeList is reused instead of opening a second player for the
            // same audio.
            if (reuser == null) {
                final String url = urlAudio;

                // What to do once the player is prepared
                ChannelAudioPlayer.PreparedListener preparedListener = new ChannelAudioPlayer.PreparedListener() {

                    public void onPrepared(ChannelAudioPlayer cap) {

                        // fromStart ignores any saved position for this url; isPaused is read when
                        // preparation ends, not when add was called, so a pause in between is
                        // honoured.
                        if (fromStart == true) {
                            if (isPaused) {
                                cap.pause();
                            } else if (alwaysFadeIn == true) {
                                cap.playFadeInFromPosition(0, inTime,isPaused);
                            } else {
                                cap.play();
                            }
                        } else {
                            double goToTime = 0;
                            // Only present if the player for this url was stopped earlier and has
                            // not finished since; onFinished removes the entry so a finished sound
                            // starts again from zero.
                            if (urlToElapsed.get(url) != null) {
                                goToTime = urlToElapsed.get(url);
                            }
                            // A saved position always fades in, even when alwaysFadeIn is false;
                            // isPaused is passed so the player can hold at that position while the
                            // channel is paused.
                            if (goToTime > 0) {
                                // Carry on from where it was stopped
                                cap.playFadeInFromPosition(goToTime, inTime, isPaused);
                            } else if (isPaused) {
                                cap.pause();
                            } else if (alwaysFadeIn == true) {
                                cap.playFadeInFromPosition(0, inTime, isPaused);
                            } else {
                                cap.play();
                            }
                        }
                    }

                };

                // Instantiate it and set it as current, once it is prepared it will start
                ChannelAudioPlayer newCap = new ChannelAudioPlayer(this.ctx,
                        urlAudio,
                        originalUrl,
                        volume,
                        loop,
                        this,
                        preparedListener
                );

                /*
                 * Set channel volume
                 */
                newCap.setChannelVolume(this.channelVolume);

                // Be it playing right away or not, we can set as current
                this.setCurrent(newCap);

            } else {
                // Just carry on playing it, must be in the list of activeList already
                Log.i(TAG, this + " will reuse "+ reuser );
                // carryOnPlaying comes before forceRestart so a player that was fading out is kept
                // alive before being rewound.
                reuser.carryOnPlaying();
                if (fromStart == true) {
                    reuser.forceRestart();
                }

                // set as current (first, setting it to null to stop
                // the ChannelAudioPlayer being stopped)
                if (reuser == this.current) {
                    // Clearing current first keeps setCurrent from fading out the player being
                    // reused; without it the same player would be stopped and then set as current.
                    this.current = null;
                }
                this.setCurrent(reuser);

            }
        }
    }


    public void clear() {
        Log.i(TAG,"addNothing");
        // A null url makes add only fade out the current player; the other arguments are unused on
        // that path.
        this.add(null/*urlAudio*/, null/*originalUrl*/, false/*loop*/, false /*alwaysFadeIn*/, 0, false);
    }

    public void pause() {
        Log.i(TAG,"pause");
        if (this.isPaused) {
            Log.i(TAG,"already paused..");
        } else {
            this.isPaused = true;
            for(ChannelAudioPlayer c: this.activeList) {
                c.pause();
            }
        }
    }

    public boolean getIsPaused() {
        return this.isPaused;
    }

    public void resume() {
        Log.i(TAG,"resume");
        if (!this.isPaused) {
            Log.i(TAG,".. can't resume if not paused");
        } else {
            this.isPaused = false;
            for(ChannelAudioPlayer c: this.activeList) {
                c.resume();
            }
        }
    }

    public double getElapsedTime() {
        // Elapsed values are those of the current player only, and 0 when there is none.
        return this.current != null ? this.current.getElapsedTime() : 0;
    }

    public double getElapsedAmount() {
        return this.current != null ? this.current.getElapsedAmount() : 0;
    }

    public void setCrossFadeTimes(double inTimeSeconds, double outTimeSeconds) {
        Log.i(TAG,"setCrossFadeTimes " + inTimeSeconds + "," + outTimeSeconds);
        this.inTime = inTimeSeconds;
        this.outTime = outTimeSeconds;
    }

    public void onFinished(ChannelAudioPlayer c) {
        // A finished sound forgets its saved position so a later add starts it from zero.
        this.urlToElapsed.remove(c.getUrl());
        if (c == this.current) {
            Log.i(TAG, "current will be null as finished");
            this.setCurrent(null);
        }
        if (this.listener != null) {
            this.listener.onAudioPlaybackFinished(c.getOriginalUrl());
        }
    }

    /*
     * Remember where the player stopped so it can carry on from there later
     */
    public void onStopped(ChannelAudioPlayer c) {
        this.urlToElapsed.remove(c.getUrl());
        // The position is keyed by player url, not originalUrl, so only a later add with the same
        // audio url resumes from it.
        this.urlToElapsed.put(c.getUrl(), c.getElapsedTime());
    }

    public String getCurrentUrl() {
        // Returns an empty string rather than null when nothing is current.
        return this.current != null ? this.current.getOriginalUrl() : "";
    }

    public void setAudioChannelListener(AudioChannelListener listener) {
        this.listener = listener;
    }


    /**
     * From ChannelAudioPlayer.StatusListener so we know how many sounds we are playing
     */
    @Override
    public void addChannelAudioPlayer(ChannelAudioPlayer cap) {
        // Duplicates are ignored so a player that reports itself twice is paused, resumed and
        // destroyed only once.
        if (!this.activeList.contains(cap)) {
            this.activeList.add(cap);
            Log.i(TAG, "" + this.activeList.size() + " active channel audio players..");
        }
    }

    /**
     * From ChannelAudioPlayer.StatusListener so we know how many sounds we are playing
     */
    @Override
    public void removeChannelAudioPlayer(ChannelAudioPlayer cap) {
        if (this.activeList.contains(cap)) {
            this.activeList.remove(cap);
            Log.i(TAG, "" + this.activeList.size() + " active channel audio players..");
        }
    }

    public void destroy() {
        this.listener = null;
        // Players are removed before destroy is called, so a removeChannelAudioPlayer callback
        // from destroy finds nothing to remove.
        while (this.activeList.size() > 0) {
            ChannelAudioPlayer ap = this.activeList.remove(0);
            ap.destroy();
        }
        this.activeList.clear();
    }


    /**
     * AudioChannels respond to pause and resume when going into and out of the background
     */
    public void onPause() {
        // Only a pause caused here is undone by onResume; if the channel was already paused by the
        // app, it stays paused after coming back.
        if (!this.isPaused) {
            this.pausedByGoingIntoBackground = true;
            this.pause();
        } else {
            this.pausedByGoingIntoBackground = false;
        }
    }

    public void onResume() {
        // Both flags must hold, so an app resume in the background clears nothing it should not.
        if (this.isPaused && this.pausedByGoingIntoBackground) {
            this.resume();
            this.pausedByGoingIntoBackground = false;
        }
    }

    public void setPan(double pan) {
        Log.i(TAG,"Sorry pan is only supported on iOS");
    }


    public void setChannelVolume(double volume) {
        this.channelVolume = volume;
        for(ChannelAudioPlayer c: this.activeList) {
            c.setChannelVolume(volume);
        }
    }

}
