/*
 * Base for Robolectric tests. Before each test it sets the device clock to now, runs AsyncTasks
 * synchronously on the calling thread and has the app's client read the stored token. Helpers
 * drive screens through their lifecycle, flush the main looper and read which activity the app
 * started. leaveBeforeTheAnswers queues tasks instead of running them, so their results arrive
 * after the screen is destroyed, then restores immediate running.
 */
package com.zaltavio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.stubserver.ServerTest;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the job tests: the stand-in server and client of ServerTest, AsyncTasks run at once on
 * the calling thread, and screens started as the app starts them.
 */
public abstract class AppTest extends ServerTest {

    @Before
    public void runTasksAtOnce() {
        // A device's clock reads today; Robolectric's starts at 1970.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // doInBackground runs inline, but results are posted to the main looper, which is why
        // idle() follows actions that start tasks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The app's client outlives a test: it takes up the stored token (none yet), as a header does.
        ((ExtendedMoglClient) MOGLService.getClient()).getAccessToken(context);
    }

    /** Logs in as a seeded user, and the app's own client takes up the stored token. */
    protected void signIn(String name) {
        login(name);
        ((ExtendedMoglClient) MOGLService.getClient()).getAccessToken(context);
    }

    /** Runs what the main thread has pending, including the results of tasks. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a screen with the given intent (null for none) and lets its requests finish. */
    protected static <A extends Activity> A open(Class<A> screen, Intent intent) {
        // setup takes the activity through create, start and resume until it is visible.
        A activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Takes a fragment's view down and makes it again, as coming back from the back stack does. */
    protected static void remakeView(Fragment f) {
        // commitNow runs each transaction at once, so the view is destroyed and rebuilt before
        // idle.
        f.getFragmentManager().beginTransaction().detach(f).commitNow();
        f.getFragmentManager().beginTransaction().attach(f).commitNow();
        idle();
    }

    /** Starts a screen and leaves it before its requests are answered; then the answers arrive. */
    protected static void leaveBeforeTheAnswers(Class<? extends Activity> screen, Intent intent) {
        List<Runnable> requests = new ArrayList<>();
        // Collects the tasks unrun while the screen is built and destroyed; they run only after
        // destroy.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy();
        requests.forEach(Runnable::run);
        idle();
        // Restores inline running for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The screen the app started last, or null. */
    protected Intent nextStarted() {
        // Each call removes the intent it returns, so repeated calls walk through the started
        // screens and give null when none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Asserts that the screen the app started last is the one given, and gives its intent. */
    protected Intent started(Class<?> screen) {
        Intent i = nextStarted();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }
}
