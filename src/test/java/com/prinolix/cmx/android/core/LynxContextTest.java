package com.prinolix.cmx.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LynxContextTest {

    @Test
    public void startsAndBindsTheObserverService() {
        LynxContext app = LynxContext.getAppContext();
        ComponentName name = new ComponentName(app, LynxObserverService.class);
        assertEquals(name, shadowOf(app).getNextStartedService().getComponent());
        assertNull(app.getObserverService());

        // Android's part: create the service and hand its binder to the connection
        LynxObserverService service = Robolectric.buildService(LynxObserverService.class).create().get();
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceConnected(name, service.onBind(new Intent(app, LynxObserverService.class)));

        assertSame(service, app.getObserverService());
    }
}
