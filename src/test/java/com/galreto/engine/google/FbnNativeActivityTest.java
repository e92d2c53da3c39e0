/*
 * Robolectric tests of what FbnNativeActivity gives the native game once started: the static
 * activity reference, save and pictures paths, asset listing, package lookup and the immersive
 * full-screen flags. They also check that the back key does not close it.
 */
package com.galreto.engine.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.galreto.GameTest;
import com.galreto.NativeGame;

import org.junit.Test;

/** The game activity that hosts the native game and what the game asks of it. */
public class FbnNativeActivityTest extends GameTest {

    @Test
    public void gameActivityServesTheGame() {
        FbnNativeActivity game = NativeGame.startGame();

        assertSame(game, FbnNativeActivity.getActivity());
        assertEquals(game.getExternalFilesDir(null).getAbsolutePath(), FbnNativeActivity.getRootSavePath());
        assertTrue(FbnNativeActivity.getAbsPathPicturesJNI().endsWith("/Pictures"));
        // The test assets hold one file under sounds, beep.wav.
        assertArrayEquals(new String[]{"beep.wav"}, FbnNativeActivity.getListOfAssetsJNI("sounds"));
        assertTrue(game.isPackageExisted(game.getPackageName()));
        assertFalse(game.isPackageExisted("com.galreto.absent"));
        int flags = game.getWindow().getDecorView().getSystemUiVisibility();
        // Masking keeps only the sticky immersive bit of the decor view's flags.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Test
    public void backIsConsumed() {
        FbnNativeActivity game = NativeGame.startGame();

        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // Both down and up are sent, as in a real key press, and the activity must still not be
        // finishing.
        assertFalse(game.isFinishing());
    }
}
