/*
 * Test support that plays the native game's part. It launches FbnNativeActivity with the game
 * action and runs bridge calls on a separate "game" thread while pumping the Robolectric main
 * looper. It also keeps a shared log of calls. The shadow classes replace the bridges' native
 * callbacks with recorders that add the callback's name and arguments to that log, and count and
 * last let tests query it. ShadowNativeActivity lets the activity start by running
 * Activity.onCreate directly. setStatic and getStatic reach private static fields so tests can
 * reset singletons between runs.
 */
package com.galreto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.galreto.cloud.FbnCloud;
import com.galreto.engine.google.FbnNativeActivity;
import com.galreto.facebookads.FbnFacebookAds;
import com.galreto.httpHelper.FbnHttpObject;
import com.galreto.videoads.FbnVideoAds;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Plays the native game's part: starts the game activity, calls the bridges from its own thread
 * and records the bridges' native callbacks through the shadows below.
 */
public final class NativeGame {
    public static final String GAME_ACTION = "com.galreto.game.Game";
    /**
     * Each entry holds the call name followed by its arguments. The list is synchronized because
     * callbacks can arrive from other threads while the test reads it. Iterating must also hold
     * the list's own lock, as Collections.synchronizedList requires, and count and last do so.
     */
    private static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    private NativeGame() {
    }

    public static void record(Object... call) {
        calls.add(call);
    }

    public static void forget() {
        calls.clear();
    }

    public static int count(String name) {
        synchronized (calls) {
            return (int) calls.stream().filter(c -> c[0].equals(name)).count();
        }
    }

    /** The arguments of the last call of that name, or null. */
    public static Object[] last(String name) {
        synchronized (calls) {
            // Walks backward so the newest match wins. For example, after record("onSignIn", 2)
            // then record("onSignIn", 0), last("onSignIn")[1] is 0.
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i)[0].equals(name)) {
                    return calls.get(i);
                }
            }
        }
        return null;
    }

    public static FbnNativeActivity startGame() {
        // setup drives the activity through create, start and resume, so its startup work has run
        // before the test goes on.
        return Robolectric.buildActivity(FbnNativeActivity.class, new Intent(GAME_ACTION)).setup().get();
    }

    /** Runs the main looper, as the device does, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        // Fixed 20 second deadline; the assertion fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the main looper by 100 ms, running posted and delayed work. The
            // short real sleep then gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls a bridge from the game's own thread while the main looper runs. */
    public static <T> T onGameThread(Callable<T> call) throws Exception {
        // The call runs on its own thread so that a call which waits for main-looper work can
        // finish while this thread keeps running the looper.
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "game").start();
        idleUntil(task::isDone);
        // get rethrows any exception from the call, wrapped in ExecutionException.
        return task.get();
    }

    public static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // The null receiver works only for static fields.
        f.set(null, value);
    }

    public static Object getStatic(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Robolectric has no NativeActivity: the device's part runs plain Activity.onCreate. */
    @Implements(NativeActivity.class)
    public static class ShadowNativeActivity extends ShadowActivity {
        @RealObject private NativeActivity real;

        @Implementation
        protected void onCreate(Bundle savedInstanceState) {
            // The Direct reflector calls Activity's own onCreate and skips NativeActivity.onCreate
            // with its native setup.
            reflector(ActivityReflector.class, real).onCreate(savedInstanceState);
        }

        @ForType(Activity.class)
        interface ActivityReflector {
            @Direct
            void onCreate(Bundle savedInstanceState);
        }
    }

    @Implements(FbnCloud.class)
    public static class CloudCallbacks {
        @Implementation public static void onSignIn(int result) { record("onSignIn", result); }
        @Implementation public static void onSignOut(int result) { record("onSignOut", result); }
        @Implementation public static void onUploadState(int result, int taskId) { record("onUploadState", result, taskId); }
        @Implementation public static void onDownloadState(int result, int taskId) { record("onDownloadState", result, taskId); }
    }

    @Implements(FbnFacebookAds.class)
    public static class FacebookCallbacks {
        @Implementation public static void onFacebookAdRequestComplete(int seconds, String text) {
            record("onFacebookAdRequestComplete", seconds, text);
        }
        @Implementation public static void onFacebookAdsReward(int amount) { record("onFacebookAdsReward", amount); }
    }

    @Implements(FbnVideoAds.class)
    public static class AdMobCallbacks {
        @Implementation public static void onGDPRStatusChanged() { record("onGDPRStatusChanged"); }
        @Implementation public static void onLoadAdMobRewarded() { record("onLoadAdMobRewarded"); }
        @Implementation public static void onRewardAdMob(int reward) { record("onRewardAdMob", reward); }
        @Implementation public static void onAdMobAdRequestComplete(int seconds, String text) {
            record("onAdMobAdRequestComplete", seconds, text);
        }
        @Implementation public static void onInitializedAdMob() { record("onInitializedAdMob"); }
    }

    @Implements(FbnHttpObject.class)
    public static class HttpCallbacks {
        /**
         * These are instance methods, unlike the other shadows. The Response entry lists the id
         * before the bytes, the reverse of the parameter order.
         */
        @Implementation public void Response(byte[] response, int id) { record("Response", id, response); }
        @Implementation public void Fail(int id) { record("Fail", id); }
    }
}
