// Stand-in for the AppMetrica analytics SDK: the served SDK refuses the placeholder key that
// ActivityK12 ships and its server can't be had here. Each call prints one line with what it got.
package com.yandex.metrica;

import android.app.Activity;
import android.content.Context;

public class YandexMetrica {

    public static void activate(Context context, String apiKey) {
        System.out.println("### YandexMetrica activate: " + context.getPackageName() + " key " + apiKey);
    }

    public static void reportEvent(String eventName) {
        System.out.println("### YandexMetrica event: " + eventName);
    }

    public static void reportEvent(String eventName, String jsonValue) {
        System.out.println("### YandexMetrica event: " + eventName + " " + jsonValue);
    }

    public static void onResumeActivity(Activity activity) {
        System.out.println("### YandexMetrica resume: " + activity.getLocalClassName());
    }

    public static void onPauseActivity(Activity activity) {
        System.out.println("### YandexMetrica pause: " + activity.getLocalClassName());
    }
}
