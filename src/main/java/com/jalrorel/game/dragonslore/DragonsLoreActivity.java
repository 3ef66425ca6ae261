/*
 * Forwards each lifecycle callback, configuration changes and sensor events to one AppCtrl made in
 * onCreate. On creation, AppCtrl is built and its onCreate runs before
 * AndroidMarketBillingBase.onCreate. onDestroy reverses that order: billing first, then AppCtrl,
 * then the framework's own onDestroy last.
 */
package com.jalrorel.game.dragonslore;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;

import dfc.core.niocore.AppCtrl;

import javax.microedition.marketbilling.AndroidMarketBillingBase;

/**
 * The game's activity: hands its lifecycle and the accelerometer to AppCtrl.
 */
public class DragonsLoreActivity extends Activity implements SensorEventListener {
    /**
     * Null until onCreate, which the framework always runs before the other lifecycle callbacks
     * forwarded here.
     */
    private AppCtrl appCtrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appCtrl = new AppCtrl(this);
        appCtrl.onCreate();
        AndroidMarketBillingBase.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        appCtrl.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appCtrl.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        appCtrl.onPause();
    }

    @Override
    protected void onDestroy() {
        AndroidMarketBillingBase.onDestroy();
        appCtrl.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        appCtrl.onConfigurationChanged(newConfig);
    }

    /**
     * The event is passed on unchanged, on whatever thread delivered it.
     */
    public void onSensorChanged(SensorEvent event) {
        appCtrl.onSensorChanged(event);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        appCtrl.onAccuracyChanged(sensor, accuracy);
    }
}
