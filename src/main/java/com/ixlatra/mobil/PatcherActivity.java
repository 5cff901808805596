/*
 * The app's launcher activity. The patcher runs inside the native game loop that CynexActivity
 * hosts, so it adds nothing of its own; the update notification of GuncellemeServisi brings it
 * forward.
 */
package com.ixlatra.mobil;

public class PatcherActivity extends CynexActivity {
}
