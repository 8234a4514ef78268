package kr.co.obneren.garlarix3dmaker;

import android.app.Application;

import kr.garlarix.suite.SuiteSession;

/** Starts the PLAI FOR session for the mall service before any screen opens. */
public final class Garlarix3DMakerApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        SuiteSession.install(this, "mall");
    }
}
