/*
 * Part of the Robolectric host: Robolectric runs @Resetter methods only through a ShadowProvider,
 * which its annotation processor writes for its own shadows. This one runs the engine stand-in's
 * after each test; META-INF/services names it.
 */
package com.ixlatra.mobil.stubs;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.internal.ClassTracker;

public class EngineReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowCynexActivity.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
