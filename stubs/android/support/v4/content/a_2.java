package android.support.v4.content;

import android.content.Context;

/** Stand-in for the support library's ContextCompat under the shortened name that the screens call. */
public final class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
