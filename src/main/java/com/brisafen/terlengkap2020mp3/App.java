package com.brisafen.terlengkap2020mp3;

import android.app.Application;
import android.content.Context;

/**
 * The application; it provides its context to the parts that have none of their own.
 */
public class App extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
