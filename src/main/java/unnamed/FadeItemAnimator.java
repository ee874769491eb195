/*
 * Stretches DefaultItemAnimator's add and remove animations to 300 ms each, while move and change
 * animations keep their default lengths.
 */
package unnamed;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Fades grid items in and out as they are added and removed.
 */
public class FadeItemAnimator extends DefaultItemAnimator {

    public FadeItemAnimator() {
        setAddDuration(300);
        setRemoveDuration(300);
    }
}
