/*
 * Robolectric tests that start the sample game activity and check that the SDK reaches the core
 * through ShadowBradeRoSdkLib, which records each native call by name. They cover the reachability
 * report at start and after a connectivity broadcast, a global id turning into the activity title,
 * a multi-finger gesture switching on dev mode, and enableDebugMode finding a GL view by itself.
 * SdkTestBase resets the SDK singletons before each test, so each startGame() runs a fresh
 * initialization.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bradero.sample.SampleGameActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class BradeRoSdkTest extends SdkTestBase {

    private SampleGameActivity startGame() {
        // setup() runs the activity through create, start and resume, so the SDK initialization in
        // the game has finished when this returns.
        return Robolectric.buildActivity(SampleGameActivity.class).setup().get();
    }

    @Test
    public void exampleGameInitializesTheSdk() {
        SampleGameActivity game = startGame();

        assertSame(game, Util.getMainActivity());
        // Start-up sends exactly one reachability report. Without a network set up by the test,
        // the default Robolectric connectivity gives the WWAN status.
        assertEquals(Arrays.asList(Collections.<Object>singletonList(
                Types.NetworkStatus.kReachableViaWWAN.toInt())), calls("ReachabilityUpdateStatus"));
        // The instance exists, but starting the game creates no billing helper.
        assertNull(InAppPurchase.instance()._iabHelper);
    }

    @Test
    public void globalIdFromTheCoreReachesTheGamesListener() throws Exception {
        SampleGameActivity game = startGame();

        jni(GlobalIdNotifier.class, "_refreshFromJni", "id-1");

        assertEquals("Global id: id-1", game.getTitle());
    }

    @Test
    public void connectivityChangesReachTheCore() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set before start, so the start-up report is 1.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SampleGameActivity game = startGame();

        // Removing the active network and then broadcasting the change makes the SDK send a second
        // report, 0. idle() is needed because the broadcast is delivered on the main looper.
        shadowOf(manager).setActiveNetworkInfo(null);
        game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        assertEquals(Arrays.asList(Arrays.<Object>asList(1), Arrays.<Object>asList(0)), calls("ReachabilityUpdateStatus"));
    }

    @Test
    public void fiveMultiFingerTapsReachTheCore() {
        View view = new View(startGame());
        BradeRoSdk.enableDebugMode(view);

        // Four two-finger taps are not enough. Only the fifth makes exactly one
        // DevModeOnGestureRecognized call, carrying the shadow's callback value.
        for (int i = 0; i < 4; i++) {
            twoFingerTap(view);
        }
        assertTrue(calls("DevModeOnGestureRecognized").isEmpty());

        twoFingerTap(view);
        assertEquals(Arrays.asList(Collections.<Object>singletonList(ShadowBradeRoSdkLib.DEV_MODE_CALLBACK)),
                calls("DevModeOnGestureRecognized"));
    }

    @Test
    public void debugModeFindsTheGlViewWhenNoViewIsGiven() {
        SampleGameActivity game = startGame();
        GLSurfaceView glView = new GLSurfaceView(game);
        game.setContentView(glView);

        // With a null view, the SDK looks in the activity's content for the GLSurfaceView and
        // attaches its touch listener to it.
        BradeRoSdk.enableDebugMode(null);

        assertNotNull(shadowOf(glView).getOnTouchListener());
    }

    /**
     * Dispatches four events in order: first finger down, second finger down, second finger up,
     * first finger up. The pointer counts are 1, 2, 2, 1. Pointer index 1 is shifted into the
     * action bits so that the POINTER_DOWN and POINTER_UP events refer to the second finger.
     */
    private static void twoFingerTap(View view) {
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer gets id 1 and x 40, so its id and position differ from the first
        // pointer, which keeps id 0 at the origin.
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[1].x = 40;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
        int[] pointers = {1, 2, 2, 1};
        for (int i = 0; i < actions.length; i++) {
            // The obtain arguments after the coordinates are metaState 0, buttonState 0, x and y
            // precision 1, and deviceId, edgeFlags, source and flags all 0.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, actions[i], pointers[i], properties, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}
