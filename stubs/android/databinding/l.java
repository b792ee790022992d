package android.databinding;

import android.view.View;
import android.view.ViewStub;

/**
 * Stand-in for the data-binding ViewStub proxy under its shortened name: it keeps the stub and,
 * once the stub is inflated, the inflated root (c) and that root's binding (b, none here).
 */
public final class l {
    public final ViewStub a;
    public k b;
    public View c;
    public k e_3;

    public l(ViewStub viewStub) {
        a = viewStub;
        a.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                c = inflated;
            }
        });
    }
}
