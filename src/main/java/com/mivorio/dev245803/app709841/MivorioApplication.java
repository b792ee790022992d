/*
 * Application subclass that installs MultiDex, keeps static resources and context, and runs
 * one-time startup work in a fixed order.
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {
	
	static Context appContext;
    private static Resources resources;

    private RefWatcher squareHelper;

    public MivorioApplication() {
    	
	}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Done in attachBaseContext so classes in secondary dex files can load before onCreate
        // runs.
        MultiDex.install(this);
    }

    @Override
	public void onCreate() {
		super.onCreate();

        squareHelper = RefWatcher.DISABLED;
		// These static fields stay null until onCreate reaches this point.
		resources = getResources();
		appContext = getApplicationContext();
		
	    // Touch the lazily created singletons so they are initialised at startup
	    AppComponent component = AppComponent.Holder.INSTANCE;

	    com.flurry.android.a.a("5.0.10");
	    com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();
	    builder.b = false;
	    builder.c = 2;
	    com.flurry.android.a.a_2.a = new AnalyticsListener();
	    com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d, builder.e, builder.f,
	            builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");

	    // Runs after the analytics setup and before AppModule is touched.
	    StartupTasks.run();

	    AppModule module = AppModule.Holder.INSTANCE;
	}

}
