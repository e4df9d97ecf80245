/*
 * onCreate counts itself in the static startCount and then runs a UiTaskRunnable of kind 0 at
 * once, on the calling thread, passing this application as both arguments. The services field
 * already exists at that point, because field initialisers run during construction.
 */
package de.brirovex.makeacopy;

import android.app.Application;

import app.callbacks.UiTaskRunnable;
import services.AppService;

/** The application: starts the app-wide services once per process (UiTaskRunnable kind 0). */
public class MakeACopyApplication extends Application {
    /** How many times the application was created in this process. */
    public static int startCount;

    public final AppService services = new AppService();

    @Override
    public void onCreate() {
        super.onCreate();
        startCount++;
        new UiTaskRunnable(0, this, this).run();
    }
}
