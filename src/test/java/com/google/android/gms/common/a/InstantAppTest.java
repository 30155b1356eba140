/*
 * Asks InstantApps.isInstantApp about the Robolectric application object and expects false.
 */
package com.google.android.gms.common.a;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstantAppTest {
    @Test
    public void appIsNotAnInstantApp() {
        assertFalse(InstantApps.isInstantApp(RuntimeEnvironment.getApplication()));
    }
}
