package com.mivorio.dev245803.app709841;

import android.app.Application;

/**
 * Base of the app's Application; MivorioApplication adds the start-up work.
 */
public class AirBopApplication extends Application {
}
