package com.jalrodex.haha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

/*
 * Класс используется чтобы "словить" обратную ссылку UEL перехода в программу
 * 
 */


public class UrlListener extends Activity
{
    // ключ для значения сессии
    public static final String UTM_CAMPAIGN = "utm_campaign";
    public static final String UTM_SOURCE = "utm_source";
    public static final String UTM_MEDIUM = "utm_medium";
    public static final String UTM_TERM = "utm_term";
    public static final String UTM_CONTENT = "utm_content";
    public static final String REFERRER = "REF";

    Context context;

    private final String[] sources = {UTM_CAMPAIGN, UTM_SOURCE, UTM_MEDIUM, UTM_TERM, UTM_CONTENT};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        System.out.println("\n\n### RECIVE URL!!!!\n\n");
                
        // если пришли по ссылке
        Uri uri = this.getIntent().getData();
        if (uri != null)
        {
            String scheme = uri.getScheme();
            // Keeps the encoded form of everything after the scheme colon, for example
            // "//host/path?query".
            String fullPath = uri.getEncodedSchemeSpecificPart();
            System.out.println("\n\n### (listaner) URL: scheme="+scheme + "fullPath=" + fullPath);
            
            // Start proccess URL (Send to activity)
            final String NAME_ITEM_PREFERENCES = "com.companyk12.ActivityK12.openUrlPath"; 
            // The URL is passed on through this preferences file under key "url". commit() writes
            // it synchronously, before the activity is started.
            SharedPreferences sp = getSharedPreferences(NAME_ITEM_PREFERENCES, MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("url", fullPath);
            ed.commit();

            // utm_* parameters of the link, read back by ActivityK12.getUtmString
            SharedPreferences.Editor ref = getSharedPreferences("com.companyk12.ActivityK12." + REFERRER, MODE_PRIVATE).edit();
            for (String source : sources)
                if (uri.getQueryParameter(source) != null)
                    ref.putString(source, uri.getQueryParameter(source));
            ref.commit();
            
            
            /*
             * Если пришли по ссылке открываем активити (будем получать URL)
             * 
             */
            
            // Запуск приложение если его нет в фонавом режиме
            System.out.println("\n\n### activityK12 ref = " + ActivityK12.mActivityRef);
            
            // Уже в фоноавом режиме есть ссылка
            Activity activityK12 = (ActivityK12.mActivityRef == null) ? null : ActivityK12.mActivityRef.get();
            Intent intent;
            // With no stored reference, or one whose activity is gone, a fresh ActivityK12 is
            // started. Otherwise its existing intent is reused to bring that activity forward.
            if(activityK12 == null)
            {
            	System.out.println("\n\n### Получили нулевоу ссылку!!!");
                intent = new Intent(this, ActivityK12.class);
            }
            else
            {
                intent = activityK12.getIntent();
                System.out.println("\n\n### Получили ссылку на активити!!!");
            }

            startActivity(intent);

            // Finishing keeps this pass-through activity off the back stack.
            finish();
        }
    }
}
