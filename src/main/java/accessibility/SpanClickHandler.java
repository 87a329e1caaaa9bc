/*
 * Callback interface for span clicks that receives the clicked view and a SpanExtras holder. Each
 * nested variant has an empty body, so each carries only the Bundle stored through setExtras.
 */
package accessibility;

import android.os.Bundle;
import android.view.View;

public interface SpanClickHandler {
    boolean onSpanClick(View view, SpanExtras extras);

    final class SpanVariantD extends SpanExtras {
    }

    final class SpanVariantF extends SpanExtras {
    }

    final class SpanVariantE extends SpanExtras {
    }

    final class SpanVariantH extends SpanExtras {
    }

    final class SpanVariantG extends SpanExtras {
    }

    final class SpanVariantC extends SpanExtras {
    }

    final class SpanVariantB extends SpanExtras {
    }

    abstract class SpanExtras {
        private static final Bundle emptyExtras = new Bundle();
        /**
         * Package-private and null until setExtras is called; setExtras stores the given reference
         * as is, including null.
         */
        Bundle extras;

        public void setExtras(Bundle extras) {
            this.extras = extras;
        }
    }
}
