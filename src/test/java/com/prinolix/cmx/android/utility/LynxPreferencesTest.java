/*
 * Round-trips a DeviceConfiguration through LynxPreferences under Robolectric. The configuration
 * is parsed from JSON, saved with setDeviceConfiguration and then read back, and the test checks
 * the user key, the SYNC workspace key, the sync-share flag and the workspace order.
 */
package com.prinolix.cmx.android.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinolix.cmx.android.network.models.DeviceConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LynxPreferencesTest {

    @Test
    public void deviceConfigurationIsKeptWithTheUserAndSyncWorkspaceKeys() {
        DeviceConfiguration config = Utility.parseJson("{\"features\":[{\"featureType\":\"SYNC_SHARE\",\"enabled\":true}],"
                + "\"keyStack\":[{\"keyData\":\"dXNlcg==\"}],\"workspaces\":[{\"workspaceId\":\"w2\",\"workspaceType\":\"BACKUP\","
                + "\"deviceId\":\"pc1\",\"wsKey\":{\"keyData\":\"YmFja3Vw\"}},{\"workspaceId\":\"w1\",\"workspaceType\":\"SYNC\","
                + "\"wsKey\":{\"keyData\":\"c3luYw==\"}}]}", DeviceConfiguration.class);
        config.setIsSyncShareEnabled(true);

        LynxPreferences.getPreferences().setDeviceConfiguration(config, false);

        LynxPreferences prefs = LynxPreferences.getPreferences();
        assertEquals("dXNlcg==", prefs.getUserKey());
        // The BACKUP workspace is listed first in the JSON, so returning the first workspace's key
        // instead of the SYNC one's would fail here.
        assertEquals("c3luYw==", prefs.getSyncWorkspaceKey());
        assertTrue(prefs.getDeviceConfiguration().getIsSyncShareEnabled());
        // Index 1 is the SYNC entry's position in the JSON, so this also checks that the stored
        // array keeps its order.
        assertEquals("SYNC", prefs.getDeviceConfiguration().getWorkspaces()[1].getWorkspaceType());
    }
}
