/*
 * Checks HiViewUploadTacticsController.isAllowUpload under Robolectric, using the device files
 * installed by DeviceState and changing system properties and the SIM country between calls.
 */
package com.hihonor.common.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.hihonor.common.utils.CommonsUtils;
import com.hihonor.hiviewtunnel.DeviceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The upload gate against the shipped server_protocol.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class HiViewUploadTacticsControllerTest {
    /**
     * Taken from getInstance, so the tests below call the controller the app itself uses.
     */
    private final HiViewUploadTacticsController gate = HiViewUploadTacticsController.getInstance();

    @Before
    public void setUp() throws Exception {
        // Copies the shipped device files to their device paths before each test, so the
        // controller reads the shipped configuration.
        DeviceState.installDeviceFiles();
        CommonsUtils.setCommonContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void countryCodeDecidesByTheWhitelist() {
        // With no country code property set at all, upload is refused.
        assertFalse("no country code", gate.isAllowUpload());
        // The test expects "156" to be on the whitelist and "123" not to be.
        DeviceState.setProperty("msc.config.optb", "156");
        assertTrue(gate.isAllowUpload());
        DeviceState.setProperty("msc.config.optb", "123");
        assertFalse("not listed", gate.isAllowUpload());
    }

    @Test
    public void generalVersionIsMatchedByLocaleThenTheProhibitedList() {
        // A code that is not listed, so the decision falls to the ro.magic.cversion locale and
        // then the SIM country.
        DeviceState.setProperty("msc.config.optb", "999");
        DeviceState.setProperty("ro.magic.cversion", "en_US");
        assertFalse("no SIM country at all", gate.isAllowUpload());
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.TELEPHONY_SERVICE);
        // The Robolectric shadow sets the SIM country: "us" is allowed, and "kp" is refused as
        // prohibited.
        shadowOf(telephony).setSimCountryIso("us");
        assertTrue(gate.isAllowUpload());
        shadowOf(telephony).setSimCountryIso("kp");
        assertFalse("prohibited SIM country", gate.isAllowUpload());
        // The SIM country is still "kp" at this point.
        DeviceState.setProperty("ro.magic.cversion", "fr_FR");
        assertFalse("locale not listed", gate.isAllowUpload());
    }
}
