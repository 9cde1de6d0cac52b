// Stand-in for Yandex Metrica (com.yandex.metrica.YandexMetrica): activation keeps the application
// and its config; there is no statistics server here to report to.
package com.yandex.metrica;

import android.content.Context;

public final class YandexMetrica {
    private static Context appContext;
    private static YandexMetricaConfig config;

    private YandexMetrica() {
    }

    /**
     * This only stores the application context and config, while Yandex Metrica's activate also
     * starts the library's reporting.
     */
    public static synchronized void activate(Context context, YandexMetricaConfig metricaConfig) {
        appContext = context.getApplicationContext();
        config = metricaConfig;
    }
}
