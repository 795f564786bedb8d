package com.bradero.ghsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Runs tests under Robolectric with fresh SDK singletons, and calls the JNI entry points as the core does. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    @Before
    public void resetSdk() {
        // The singletons live in static fields and would outlive a test; each test starts without
        // them and with no recorded calls.
        ShadowBradeRoSdkLib.reset();
        InAppPurchase._instance = null;
        Reachability._instance = null;
        GlobalIdNotifier._instance = null;
        DevMode._gestureDetector = null;
        ReflectionHelpers.setStaticField(DevMode.class, "_mainView", null);
    }

    /** Calls a method, private or not, by its name, as JNI does: static when target is a class. */
    @SuppressWarnings("unchecked")
    static <T> T jni(Object target, String name, Object... args) throws Exception {
        // The first declared method with this name and argument count is taken, so overloads with
        // equal counts are not told apart and inherited methods are not searched.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return (T) method.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static List<List<Object>> calls(String name) {
        return ShadowBradeRoSdkLib.calls(name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the billing helper works on threads of its own. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds with a 10 ms sleep each, about five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            // Idling only runs main-looper work; sleeping gives the helper's threads time to
            // progress.
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
