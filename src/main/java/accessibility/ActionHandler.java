/*
 * Single-method callback, so a lambda can implement it, as AccessibleClickSpanTest does.
 */
package accessibility;

import android.os.Bundle;

/**
 * Receives the action code and arguments of a clicked AccessibleClickSpan.
 */
public interface ActionHandler {
    void dispatch(int action, Bundle args);
}
