package com.galreto;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's part for every test: mounted external storage, FirebaseApp started as the
 * manifest's provider does it, the native game's callbacks recorded, NativeActivity's native
 * loader replaced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeGame.ShadowNativeActivity.class, NativeGame.CloudCallbacks.class,
        NativeGame.FacebookCallbacks.class, NativeGame.AdMobCallbacks.class, NativeGame.HttpCallbacks.class})
public abstract class GameTest {

    @Before
    public void startDevice() {
        // Clears calls recorded by an earlier test, so count and last see only this test's.
        NativeGame.forget();
        ShadowEnvironment.addExternalDir("sdcard");
        // Starts the default FirebaseApp the way the provider does on a device.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.galreto.game.firebaseinitprovider");
    }

    @After
    public void stopDevice() {
        // Clears the FirebaseApp instances, so the next test's setup can initialize again.
        FirebaseApp.clearInstancesForTest();
    }
}
