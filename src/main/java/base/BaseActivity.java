/*
 * An Activity that acts as its own LifecycleOwner through a LifecycleRegistry, and routes key
 * events through androidx KeyEventDispatcher so that listeners on the decor view can claim an
 * event before normal dispatch. onCreate injects ReportFragment so that lifecycle events are
 * reported into the registry that getLifecycle returns. Key events the hierarchy does not consume
 * fall back to plain Activity dispatch through superDispatchKeyEvent.
 */
package base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ReportFragment;

import androidx.collection.SimpleArrayMap;
import androidx.core.view.KeyEventDispatcher;

public class BaseActivity extends Activity implements LifecycleOwner,
        KeyEventDispatcher.Component {

    private SimpleArrayMap<Class<Object>, Object> extras = new SimpleArrayMap<>();
    private LifecycleRegistry lifecycleRegistry;

    public BaseActivity() {
        super();

        // Created in the constructor so getLifecycle never returns null, even when it is asked
        // before onCreate runs.
        lifecycleRegistry = new LifecycleRegistry(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View root = getWindow().getDecorView();
        if (root != null && KeyEventDispatcher.dispatchBeforeHierarchy(root, event)) {
            return true;
        }
        // The dispatcher calls back into superDispatchKeyEvent for the default path, which avoids
        // re-entering this override.
        return KeyEventDispatcher.dispatchKeyEvent(this, root, this, event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        View root = getWindow().getDecorView();
        if (root != null && KeyEventDispatcher.dispatchBeforeHierarchy(root, event)) {
            return true;
        }
        return super.dispatchKeyShortcutEvent(event);
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ReportFragment.injectIfNeededIn(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Observers see the owner drop to CREATED before the state is saved.
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean superDispatchKeyEvent(KeyEvent event) {
        // Goes straight to Activity's dispatch, so KeyEventDispatcher's fallback cannot loop back
        // into dispatchKeyEvent.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }
}
