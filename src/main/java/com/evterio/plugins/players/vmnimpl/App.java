/*
 * Application subclass that keeps process-wide static references: itself, stored in onCreate, and
 * one PlayerInterface. getPlayer returns null until setPlayer has been called.
 */
package com.evterio.plugins.players.vmnimpl;

import android.app.Application;

public class App extends Application {
    private static App instance;
    private static PlayerInterface player;

    public static App getInstance() {
        return instance;
    }

   public static PlayerInterface getPlayer() {
        return player;
    }
   public static void setPlayer(PlayerInterface player) {
        App.player = player;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
