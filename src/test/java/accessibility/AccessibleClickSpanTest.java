/*
 * Checks, through a recording lambda, that a click on an AccessibleClickSpan passes its action
 * code unchanged, together with a Bundle whose only entry is the span id under the
 * ACCESSIBILITY_CLICKABLE_SPAN_ID key.
 */
package accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessibleClickSpanTest {

    @Test
    public void aClickDispatchesTheActionWithTheSpanIdInAFreshBundle() {
        List<Integer> actions = new ArrayList<>();
        List<Bundle> bundles = new ArrayList<>();
        // The arguments are span id 42, the handler and action 16; the assertions tell the two
        // numbers apart by value.
        AccessibleClickSpan span = new AccessibleClickSpan(42, (action, args) -> {
            actions.add(action);
            bundles.add(args);
        }, 16);
        View view = new View(RuntimeEnvironment.getApplication());
        span.onClick(view);
        // A second click must build a new Bundle rather than reuse the first one, which
        // assertNotSame checks.
        span.onClick(view);
        assertEquals(16, (int) actions.get(0));
        assertEquals(42, bundles.get(0).getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
        assertEquals(1, bundles.get(0).size());
        assertNotSame(bundles.get(0), bundles.get(1));
    }
}
