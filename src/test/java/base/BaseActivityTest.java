/*
 * Tests BaseActivity through a subclass written the way a caller would write one. The subclass
 * records lifecycle events from an observer. After setup, the test expects create, start and
 * resume in that order, with the lifecycle resumed. It then sends a key press to the activity and
 * expects it to reach the focused EditText.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A caller's activity: an EditText that takes the keys. */
    public static class CallerActivity extends BaseActivity {
        /**
         * Static so the test can read it from the class; it collects events from every instance,
         * so a second activity in one run would add to it.
         */
        static final List<Lifecycle.Event> events = new ArrayList<>();
        EditText edit;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> events.add(event));
            edit = new EditText(this);
            setContentView(edit);
        }
    }

    @Test
    public void lifecycleFollowsTheActivityAndKeysReachTheFocusedView() {
        CallerActivity activity = Robolectric.buildActivity(CallerActivity.class).setup().get();
        // Runs work posted to the main looper, so any deferred lifecycle dispatch has happened
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME),
                CallerActivity.events);
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());

        activity.edit.requestFocus();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Completes the press; the character was already inserted by the down event, which
        // returned true as handled.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals("a", activity.edit.getText().toString());
    }
}
