package com.mivorio.dev245803.app709841;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

// Tags the session with the package name and logs the app launch event.
final class AnalyticsListener
        implements b
{

        @Override
        public final void a()
        {
            // The package name is set once on its own and again inside the app_launch parameters.
            a.a("package_name", "com.mivorio.dev245803.app709841");
            Map<String, String> map = new HashMap<>();
            map.put("package_name", "com.mivorio.dev245803.app709841");
            a.a("app_launch", map);
        }
}
