/*
 * Drives fbnPlayer through its states on Robolectric. Init loads an asset into INIT, and Play,
 * Pause and Stop move between PLAY, PAUSE and STOP. Calls made in the wrong state are expected to
 * leave state and settings unchanged. Playback time advances by idling the main looper's fake
 * clock, which also delivers the end-of-clip callback.
 */
package com.galreto.soundlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galreto.GameTest;
import com.galreto.NativeGame;
import com.galreto.engine.google.FbnNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** An asset played through fbnPlayer. */
public class fbnPlayerTest extends GameTest {

    /**
     * The length the shadow reports for every clip; it drives both GetDuration and the moment
     * playback reaches its end.
     */
    private static final int CLIP_MS = 1500;
    private fbnPlayer player;

    @Before
    public void startGame() {
        // Robolectric's MediaPlayer stands in for the device's decoder: it needs the clip's length.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        FbnNativeActivity game = NativeGame.startGame();
        player = new fbnPlayer(StoreType.ASSETS, 1, game, true);
    }

    @Test
    public void assetPlaysPausesStopsAndIsReleased() {
        player.Init("sounds/beep.wav", SoundType.EFFECT);
        assertEquals(FbnPlayerState.INIT, player.GetState());
        assertEquals(CLIP_MS, player.GetDuration(), 0f);

        player.Play();
        assertEquals(FbnPlayerState.PLAY, player.GetState());
        player.Pause();
        assertEquals(FbnPlayerState.PAUSE, player.GetState());
        player.Play();
        assertEquals(FbnPlayerState.PLAY, player.GetState());
        assertTrue(player.GetInstance().isPlaying());
        // Volume is clamped to 0..1: 1.5 reads back as 1 and -0.2 as 0.
        player.SetVolume(1.5f);
        assertEquals(1f, player.GetVolume(), 0f);
        player.SetVolume(-0.2f);
        assertEquals(0f, player.GetVolume(), 0f);
        player.SetLoop(true);
        assertTrue(player.GetInstance().isLooping());
        // Advancing the looper's clock by 400 ms moves the shadow player's position at least that
        // far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(player.GetPosition() >= 400f);

        player.Stop();
        assertEquals(FbnPlayerState.STOP, player.GetState());
        assertEquals(0f, player.GetPosition(), 0f);
        // After Stop, sixty Update calls leave the player not done and the sixty-first makes it
        // done, so release waits a fixed count of updates.
        for (int i = 0; i < 60; i++) {
            player.Update();
        }
        assertFalse(player.isDone());
        player.Update();
        assertTrue(player.isDone());

        // Init works again after release, and SetLoop now takes effect because the player is in
        // PLAY.
        player.Init("sounds/beep.wav", SoundType.EFFECT);
        player.Play();
        player.SetLoop(true);
        assertTrue(player.GetInstance().isLooping());
    }

    @Test
    public void playingToTheEndReleasesThenCallsBack() {
        List<FbnPlayerState> statesAtCallback = new ArrayList<>();
        player.SetCallbacks(() -> statesAtCallback.add(player.GetState()));
        player.Init("sounds/beep.wav", SoundType.MUSIC);
        player.Play();

        // Idling 100 ms past the 1500 ms clip plays it to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CLIP_MS + 100));

        // The callback already sees EMPTY, so the player is released before the callback runs.
        assertEquals(List.of(FbnPlayerState.EMPTY), statesAtCallback);
        assertTrue(player.isDone());
    }

    @Test
    public void callsOutsideTheirStatesDoNothing() {
        // A missing asset leaves the player EMPTY and done, and Play then does nothing.
        player.Init("sounds/absent.wav", SoundType.EFFECT);
        assertTrue(player.isDone());
        player.Play();
        assertEquals(FbnPlayerState.EMPTY, player.GetState());

        player.Init("sounds/beep.wav", SoundType.EFFECT);
        // Pause, Stop and SetVolume are ignored in INIT, so the volume keeps its starting 1.
        player.Pause();
        player.Stop();
        player.SetVolume(0.5f);
        assertEquals(FbnPlayerState.INIT, player.GetState());
        assertEquals(1f, player.GetVolume(), 0f);
        // Init is accepted again from INIT, and in PLAY, SetLoop(false) and Update leave the state
        // at PLAY.
        player.Init("sounds/other.wav", SoundType.EFFECT);
        player.Play();
        player.SetLoop(false);
        player.Update();
        assertEquals(FbnPlayerState.PLAY, player.GetState());
    }
}
