// Stand-in for the native board: a Robolectric shadow of android.app.NativeActivity. The native
// board library is not in this repository, and NativeActivity.onCreate would load it; here onCreate
// runs only Activity.onCreate, so BoardActivity starts with no board drawn. NativeActivity's other
// native calls are no-ops under Robolectric. robolectric.properties registers it for every run.
package com.quasavio.shuldisplay;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike NativeActivity.onCreate, this never hands the window's surface or input queue to
        // native code.
        reflector(ActivityOnCreate.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
