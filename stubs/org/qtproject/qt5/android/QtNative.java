// Stand-in for Qt for Android's QtNative (shipped with the Qt SDK, served by no registry here): it
// only holds the activity that QtActivity hands it.
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative
{
    private static Activity m_activity = null;

    public static void setActivity(Activity qtMainActivity)
    {
        m_activity = qtMainActivity;
    }

    // null until a QtActivity has been created.
    public static Activity activity()
    {
        return m_activity;
    }
}
