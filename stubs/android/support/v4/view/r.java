package android.support.v4.view;

import android.view.View;

/** Stand-in for the support library's ViewCompat under the shortened name that the views call. */
public final class r {
    public static void c(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
