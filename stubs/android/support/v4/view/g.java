package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev245803.app709841.R;

/**
 * Stand-in for the support library's MenuItemCompat under the shortened name that the screens
 * call: b shows a progress spinner as the item's action view, a takes it away again.
 */
public final class g {
    public static MenuItem b(MenuItem item) {
        return MenuItemCompat.setActionView(item, R.layout.refresh_progress);
    }

    public static MenuItem a(MenuItem item) {
        return MenuItemCompat.setActionView(item, null);
    }
}
