/*
 * Gives the Robolectric tests one harness for driving the app's activities against a single
 * NvrStandIn, which is started on first use and kept for the whole run. Before each test it clears
 * the connector singleton and the static search result, so no state carries over between tests.
 * Tests then move through the app with these helpers: menu picks an options item, next builds the
 * activity that was just started, returnResult passes a finished activity's result back, and
 * waitFor runs the main looper while real sockets answer. rows and texts turn a laid-out ListView
 * into strings for comparison.
 */
package mobile.android.seenergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import mobile.android.seenergy.core.MessageQueue;
import mobile.android.seenergy.core.NVRConnector;
import mobile.android.seenergy.core.NVRMsgListener;
import nvr.NvrStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** Runs the app's activities as the app joins them, against the NVR stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so every test class in the run shares one instance; resetApp creates it once and
     * nothing here stops it.
     */
    static NvrStandIn nvr;
    final Context context = RuntimeEnvironment.getApplication();

    /** The connector's polling lives on the main looper, which Robolectric clears between tests. */
    @Before
    public void resetApp() throws Exception {
        // Nulls the private singleton field by reflection, so the next NVRConnector.Instance()
        // call builds a fresh connector instead of keeping the previous test's connection and
        // listeners.
        Field instance = NVRConnector.class.getDeclaredField("s_Instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SearchNVRActivity.s_rSearchResult = null;
        // Only the first test starts it; every later test reuses the same running instance.
        if (nvr == null) {
            nvr = new NvrStandIn("stubs/nvr.txt");
            nvr.start();
        }
    }

    /** Whether the connector still hands its messages to the listener. */
    static boolean listening(NVRMsgListener listener) throws Exception {
        // Reads two private fields by reflection, the connector's message queue and that queue's
        // repository Vector, whose contents show who is registered; renaming either field makes
        // this throw NoSuchFieldException.
        Field queue = NVRConnector.class.getDeclaredField("m_messageQueue");
        queue.setAccessible(true);
        Field repository = MessageQueue.class.getDeclaredField("repository");
        repository.setAccessible(true);
        return ((Vector<?>) repository.get(queue.get(NVRConnector.Instance()))).contains(listener);
    }

    /**
     * Advances the paused main looper's clock by ms and runs everything due by then, so 60-second
     * timeouts fire without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the looper run while the stand-in answers, until done or ten seconds have passed. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Replies come from other threads, so each round idles 20 ms of looper time and also
        // sleeps 10 ms of real time; the 10 s deadline is wall-clock and is checked before every
        // round.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
            Thread.sleep(10);
        }
    }

    /**
     * Weak keys let a destroyed activity's menu be collected, and keeping one menu per activity
     * copies Android building the options menu only once.
     */
    private static final Map<Activity, Menu> menus = new WeakHashMap<>();

    /** Opens the options menu as Android does, created once per activity, and picks the item with that title. */
    static boolean menu(Activity activity, int title) {
        // Later calls reuse the menu built on the first call, so item state changed by an earlier
        // pick is still seen.
        Menu menu = menus.computeIfAbsent(activity, a -> {
            Menu created = new RoboMenu(a);
            a.onCreateOptionsMenu(created);
            return created;
        });
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(activity.getString(title)))
                return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    /** Starts the activity that from asked for, as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Peeks before consuming, so the class check runs before the intent is taken; the same
        // intent goes to the new activity so its extras reach it.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of a finished activity back to the one that started it. */
    static void returnResult(Activity from, Activity to) {
        // receiveResult calls the starting activity's onActivityResult with the code and intent
        // that the finished one set.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Lays the list out and returns its rows, each the texts it shows, joined by " / ". */
    static List<String> rows(ListView list) {
        // A ListView creates no child views until it is measured and laid out; only rows that fit
        // the 1080 by 4000 frame become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) texts.add(text);
        }
        return String.join(" / ", texts);
    }
}
