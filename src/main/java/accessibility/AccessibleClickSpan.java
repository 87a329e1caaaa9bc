/*
 * A clickable text span that, when tapped, puts its id into a new Bundle under a fixed key and
 * hands that Bundle, with the action code it was built with, to its ActionHandler.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibleClickSpan extends ClickableSpan {
    private final int spanId;
    private final ActionHandler handler;
    private final int action;

    public AccessibleClickSpan(int id, ActionHandler handler, int action) {
        this.spanId = id;
        this.handler = handler;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        Bundle args = new Bundle();
        args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.handler.dispatch(this.action, args);
    }
}
