package com.telvaria.mobile;

import android.app.Application;
import android.content.Context;

public class KoUygulama extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        // super attaches base first; KoCokme receives base directly rather than this.
        super.attachBaseContext(base);
        /* Cokme yakalayiciyi surecin en erken noktasinda kur. */
        if (KoCokme.yeniYol(base)) KoCokme.kur(base, "uygulama");
    }
}
