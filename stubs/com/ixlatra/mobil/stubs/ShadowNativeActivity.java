/*
 * Stand-in for the device's NativeActivity loader. NativeActivity.onCreate casts the class loader
 * to BaseDexClassLoader and loads the native library, which the Robolectric host cannot do, so
 * here onCreate runs Activity.onCreate alone. Registered for every test in robolectric.properties.
 */
package com.ixlatra.mobil.stubs;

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
        reflector(ActivityOnCreate.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct void onCreate(Bundle savedInstanceState);
    }
}
