// Stand-in for Qt for Android's QtActivity, the host activity that loads the Qt C++ half. Qt ships
// it with its SDK and no registry here serves it: this plain Activity only makes itself QtNative's
// activity, so the app's Java half runs without the Qt C++ half.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }
}
