/*
 * Wraps one Android MediaPlayer that plays a single asset looked up through AssetsManager, and
 * guards every call with its own FbnPlayerState. Init moves EMPTY to INIT and prepares
 * synchronously. Play, Pause and Stop then step between INIT, PLAY, PAUSE and STOP, and a player
 * exception in those calls sets ERROR. Update is meant to be polled: it releases an errored player
 * at once and a stopped one after a countdown, while natural completion releases immediately and
 * then fires the callback. Release returns everything to EMPTY, so the same object can be reused
 * with another Init.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class fbnPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private final String LOG_TAG = "fbnPlayer";

    private MediaPlayer mediaPlayer;
    private SoundType _soundType;

    private Context _context;
    private StoreType _storeType;
    private int _obbVersion;
    private String _fileName;
    private float _volume;

    private fbnPlayerCallbacks _callbacks;

    private boolean _isLoop;
    private boolean _log;
    /**
     * Kept open for the player's whole life because the data source reads through its file
     * descriptor; Release closes it after the player is released.
     */
    private AssetFileDescriptor _afd;
    /**
     * Milliseconds as reported by getDuration; 0 until Init prepares successfully and again after
     * Release.
     */
    private float _duration;

    private FbnPlayerState _state;

    /**
     * Number of Update calls a stopped player waits before it is released.
     */
    private final int MAX_WAIT = 60;
    private int stopCounter;

    /**
     * Creates the player lazily; Release nulls the field, so the next Init after a Release gets a
     * fresh MediaPlayer.
     */
    public MediaPlayer GetInstance()
    {
        if (mediaPlayer != null) {
            return mediaPlayer;
        } else {
            mediaPlayer = new MediaPlayer();
            return mediaPlayer;
        }
    }

    public fbnPlayer(StoreType storeType, int obbVersion, Context context, boolean enableLogging) {
        _context = context;
        _storeType = storeType;
        _obbVersion = obbVersion;
        _volume = 1f;
        _log = enableLogging;
        _afd = null;
        _state = FbnPlayerState.EMPTY;
        _duration = 0f;
        stopCounter = 0;
    }

    public void Init(String fileName, SoundType soundtype) {
        // Init only runs from EMPTY, so a second Init without a Release in between is ignored.
        if(_state != FbnPlayerState.EMPTY) return;

        if(_log) Log.i(LOG_TAG, "Init file=" + fileName);

        _state = FbnPlayerState.INIT;
        _soundType = soundtype;
        _fileName = fileName;

        // An unknown asset drops back to EMPTY, so isDone reports true and Init can be retried
        // with another name.
        if((_afd = AssetsManager.getAsfdByName(fileName)) != null) {
            try {
                GetInstance().setDataSource(_afd.getFileDescriptor(), _afd.getStartOffset(), _afd.getLength());
                GetInstance().setAudioStreamType(AudioManager.STREAM_MUSIC);
                GetInstance().setOnPreparedListener(this);
                GetInstance().setOnCompletionListener(this);
                // prepare blocks until the source is ready, so the duration read next is valid and
                // the state can stay INIT, ready for Play.
                GetInstance().prepare();

                _duration = GetInstance().getDuration();
            } catch (Exception e) {
                _state = FbnPlayerState.ERROR;
                e.printStackTrace();
            }
        } else {
            _state = FbnPlayerState.EMPTY;
        }
    }

    public void Play() {
        // There is no restart from STOP, since a stopped MediaPlayer must be prepared again; the
        // object has to go through Release and Init instead.
        if(_state != FbnPlayerState.INIT && _state != FbnPlayerState.PAUSE) return;

        if(_log) Log.i(LOG_TAG, "Play file=" + _fileName);

        // The state is set before start, so if start throws, ERROR overwrites PLAY.
        _state = FbnPlayerState.PLAY;

        try {
            GetInstance().start();
        } catch (Exception e) {
            _state = FbnPlayerState.ERROR;
            e.printStackTrace();
        }
    }

    public void Pause() {
        if(_state != FbnPlayerState.PLAY) return;

        if(_log) Log.i(LOG_TAG, "Pause file=" + _fileName);

        _state = FbnPlayerState.PAUSE;

        try {
            GetInstance().pause();
        } catch (Exception e) {
            _state = FbnPlayerState.ERROR;
            e.printStackTrace();
        }
    }

    public void Stop() {
        if(_state != FbnPlayerState.PLAY && _state != FbnPlayerState.PAUSE) return;

        if(_log) Log.i(LOG_TAG, "Stop file=" + _fileName);

        _state = FbnPlayerState.STOP;

        // Restarts the countdown that Update uses to release this stopped player.
        stopCounter = 0;

        try {
            GetInstance().stop();
        } catch (Exception e) {
            _state = FbnPlayerState.ERROR;
            e.printStackTrace();
        }
    }

    public boolean isDone() {
        return _state == FbnPlayerState.EMPTY;
    }

    public void SetLoop(boolean loop) {
        // Looping and volume change only while PLAY; calls in any other state are dropped and
        // nothing is stored.
        if(_state != FbnPlayerState.PLAY) return;
        if(_isLoop == loop) return;

        if(_log) Log.i(LOG_TAG, "Set loop=true, file=" + _fileName);

        _isLoop = loop;
        GetInstance().setLooping(_isLoop);
    }

    public void SetVolume(float volume) {
        if(_state != FbnPlayerState.PLAY) return;
        try {
            _volume = volume;
            // Clamps to the range 0 to 1 and applies it to both channels, e.g. 1.5 becomes 1 and
            // -0.2 becomes 0.
            if(_volume > 1f) _volume = 1f;
            if(_volume < 0) _volume = 0;

            if(_log) Log.i(LOG_TAG, "Change volume=" + _volume + " file=" + _fileName);

            GetInstance().setVolume(_volume, _volume);
        } catch (Exception e) {
            _state = FbnPlayerState.ERROR;
            e.printStackTrace();
        }
    }

    public float GetPosition() {

        // Returns milliseconds; 0 outside PLAY and PAUSE and when the player throws.
        if(_state != FbnPlayerState.PLAY && _state != FbnPlayerState.PAUSE) return 0f;

        float ret;

        try {
            ret = GetInstance().getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
            return 0f;
        }

        return ret;
    }

    public void Update() {
        if(_state == FbnPlayerState.ERROR) {
            if(_log) Log.i(LOG_TAG, "Error and release file=" + _fileName);
            Release();
        }

        // A stopped player is released after MAX_WAIT updates
        if(_state == FbnPlayerState.STOP) {
            // Stop resets the counter to 0, so Updates 1 to 60 raise it to 60 and the 61st Update
            // releases the player.
            if(stopCounter < MAX_WAIT) {
                stopCounter++;
            } else {
                if(_log) Log.i(LOG_TAG, "Stop and release file=" + _fileName);
                Release();
            }
        }
    }

    public void Release() {
        if(_log) Log.i(LOG_TAG, "Release file=" + _fileName);

        // Stop acts only from PLAY or PAUSE, so a playing player is stopped before release; from
        // other states it does nothing.
        Stop();

        _state = FbnPlayerState.EMPTY;
        _volume = 1f;
        _duration = 0f;
        stopCounter = 0;
        _isLoop = false;

        if(mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaPlayer = null;
            }
        }

        if(_afd != null) {
            try {
                _afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                _afd = null;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if(_log) Log.i(LOG_TAG, "onPrepared file=" + _fileName);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(_log) Log.i(LOG_TAG, "OnCompletion file=" + _fileName);
        // Setting STOP first makes the Stop inside Release a no-op; the callback runs after
        // Release, so GetState already reports EMPTY inside it.
        _state = FbnPlayerState.STOP;
        Release();
        if(_callbacks != null) {
            _callbacks.OnComplete();
        }
    }

    public float GetDuration() {return _duration;}

    public FbnPlayerState GetState() {return _state;}

    public float GetVolume() {return _volume;}

    public void SetCallbacks(fbnPlayerCallbacks callbacks) {_callbacks = callbacks;}
}
