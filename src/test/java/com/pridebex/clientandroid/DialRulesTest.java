/*
 * Robolectric tests of the service's dial rules, each starting from a new AppHost. Setting the
 * PHONE/DIAL-LOCATION property through forms_set_forms_property fills the service's
 * dial_location_* fields, and later calls read them. The tests check how those fields normalize
 * numbers to + form, decide whether a call is internal, and steer dialContact either to a GSM call
 * intent or to a PHONE/DIAL-NUMBER event for the core.
 */
package com.pridebex.clientandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialRulesTest {

    /**
     * Builds and creates a bare service with no activity and sets its dial location, so the parsed
     * fields are ready before a test reads them.
     */
    private static PhoneAndroidService service(String location) {
        PhoneAndroidService s = Robolectric.buildService(PhoneAndroidService.class).create().get();
        s.forms_set_forms_property(0, "PHONE/DIAL-LOCATION", location);
        return s;
    }

    @Test
    public void dialLocationParsing() throws Exception {
        new AppHost();
        // Keys and values are separated by any run of spaces, including leading and trailing ones,
        // and the pbx value keeps its comma list as written.
        PhoneAndroidService s = service("  cc 49  ac 30 ntp 0 itp 00   pbx 0301,777 len 2 ");
        // Expects len 2 to be read back as an internal length of 3.
        assertEquals("49|30|0|00|0301,777|3", String.join("|", s.dial_location_country_code, s.dial_location_area_code,
            s.dial_location_national_prefix, s.dial_location_international_prefix, s.dial_location_subscriber_numbers, "" + s.dial_location_internal_length));
        // A new location string replaces every field, so the country code left out here becomes
        // empty while the length becomes 5.
        s.forms_set_forms_property(0, "PHONE/DIAL-LOCATION", "len 5");
        assertEquals("|5", s.dial_location_country_code + "|" + s.dial_location_internal_length);
    }

    @Test
    public void contactNumberNormalizes() throws Exception {
        new AppHost();
        PhoneAndroidService s = service("cc 49 ntp 0 itp 00");
        // Traced: "004930123" swaps the international prefix 00 for "+", while "030 123" loses its
        // space and national prefix 0 and gains +49.
        assertEquals("+4930123", s.contactNumber("004930123"));
        assertEquals("+4930123", s.contactNumber("030 123"));
        assertEquals("+3930123", s.contactNumber("+3930123"));
        // Under country code 39 the expected result keeps the leading 0, so "061234" becomes
        // "+39061234".
        s.forms_set_forms_property(0, "PHONE/DIAL-LOCATION", "cc 39 ntp 0 itp 00");
        assertEquals("+39061234", s.contactNumber("061234"));
    }

    @Test
    public void callIsInternalForSubscriberNumberForms() throws Exception {
        new AppHost();
        // PBX entries are written in international (004940555), national (089123) and local (777,
        // under area code 30) form, and each must match a full + number followed by one more
        // digit.
        PhoneAndroidService s = service("cc 49 ac 30 ntp 0 itp 00 pbx 004940555,089123,777");
        assertTrue(s.callIsInternal("+49405551"));
        assertTrue(s.callIsInternal("+49891231"));
        assertTrue(s.callIsInternal("+49307771"));
        assertFalse(s.callIsInternal("+49301111"));
    }

    /**
     * Takes the next queued activity start and expects a direct call intent for exactly that tel:
     * number.
     */
    private static void assertGsm(AppHost host, String number) {
        Intent i = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, i.getAction());
        assertEquals("tel:" + number, i.getDataString());
    }

    @Test
    public void dialContactRoutesToGsmOrCore() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        PhoneAndroidService s = host.serviceController.get();
        s.forms_set_forms_property(0, "PHONE/DIAL-LOCATION", "cc 49 ac 30 ntp 0 itp 00 pbx 0301234");
        s.forms_set_forms_property(0, "PHONE/ACTIVE-USER-REGSTATE", "1");
        // Drops activities started during launch, so the first assertGsm sees only the emergency
        // call.
        shadowOf(host.app).clearNextStartedActivities();
        s.dialContact("112");
        assertGsm(host, "112");
        // With GSM-USE 2 an outside number goes to GSM, while the internal 03012345 (pbx 0301234
        // plus one digit) starts no activity, since the next check still sees 0891.
        s.forms_set_forms_property(0, "ANDROID/GSM-USE", "2");
        s.dialContact("08912345");
        assertGsm(host, "08912345");
        s.dialContact("03012345");
        s.forms_set_forms_property(0, "ANDROID/GSM-USE", "3");
        s.dialContact("0891");
        assertGsm(host, "0891");
        s.forms_set_forms_property(0, "ANDROID/GSM-USE", "4");
        s.dialContact("0892");
        assertGsm(host, "0892");
        s.forms_set_forms_property(0, "ANDROID/GSM-USE", "1");
        s.forms_set_forms_property(0, "PHONE/ACTIVE-USER-REGSTATE", "0");
        // With GSM-USE 1 and registration state 0 the number is also dialled over GSM.
        s.dialContact("0893");
        assertGsm(host, "0893");
        s.forms_set_forms_property(0, "ANDROID/GSM-USE", "0");
        s.dialContact("0894");
        // Under GSM-USE 0 no intent is started, and the core gets "+49894" for 0894 as well as
        // "+493012345" for the earlier internal number.
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
        assertTrue(host.coreEvents().containsAll(java.util.Arrays.asList(
            "enqueueEvent 1 PHONE/DIAL-NUMBER +493012345", "enqueueEvent 1 PHONE/DIAL-NUMBER +49894")));
    }

    @Test
    public void pbxXmlEscapesAttributes() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        PhoneAndroidService s = host.serviceController.get();
        s.forms_set_forms_property(0, "PHONE/ACTIVE-USER-REGSTATE", "1");
        s.forms_set_forms_property(0, "FORMS/MOBILITY-DEVICE-ID", "a'b<c&d");
        s.forms_set_forms_property(0, "FORMS/GSM-CALL-METHOD", "2");
        s.forms_set_forms_property(0, "PHONE/DIAL-GSM", "1;2");
        assertTrue(host.coreEvents().contains("enqueueEvent 1 PHONE/PBX-PRIDEBEX-DATA-MOBILITY <callback num='2' hw='a&apos;b&lt;c&amp;d'/>"));
    }
}
