package com.velsatro.gameshare;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Tela única: o BridgeActivity do Capacitor com o plugin ScreenShare registrado. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(ScreenSharePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
