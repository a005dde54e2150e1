/*
 * Launches MainActivity with no stored country, so it looks the country up over HTTP while a
 * progress dialog shows. Each test starts an IpApiStub that maps the whole loopback range to one
 * code, and points Ion's default instance at it as a proxy before the launch. After the lookup,
 * the tests check the stored country_code, the units and fields that follow from it, and the logo.
 * The stored "lookup" field is shared between startLookup and the @After method, so every test
 * must call startLookup before anything that can fail.
 */
package com.garvavan.tcalc;

import static com.garvavan.tcalc.CalculateTest.tapCalculate;
import static com.garvavan.tcalc.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Collections;

import ipapi.IpApiStub;

/**
 * First launch: the country comes from the stand-in in stubs/, which Ion reaches through its proxy
 * setting while the app keeps its own URL.
 */
@RunWith(RobolectricTestRunner.class)
public class CountryLookupTest
{
    private IpApiStub lookup;

    @After
    public void stopLookup()
    {
        lookup.stop();
    }

    private void startLookup(String country) throws IOException
    {
        // The /8 range covers every loopback address, so the proxied request matches whichever
        // local address it comes from.
        lookup = new IpApiStub(Collections.singletonMap("127.0.0.0/8", country));
        // The app keeps its own lookup URL, so the request has to be diverted. The proxy on Ion's
        // shared default instance sends it to the local server instead.
        Ion.getDefault(RuntimeEnvironment.getApplication()).configure().proxy("127.0.0.1", lookup.getPort());
    }

    private MainActivity firstLaunch() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog is already showing when setup() returns, before any answer can have come
        // back.
        assertTrue(ShadowDialog.getShownDialogs().contains(activity.progressdialog));
        assertEquals("Please Wait....", shadowOf(activity.progressdialog).getMessage().toString());
        // Polls for at most 10 seconds. Idling runs work posted to the main looper, which is where
        // the dialog gets closed, and the sleep gives the network thread time. If nothing arrives,
        // the assert below fails instead of the test hanging.
        long end = System.currentTimeMillis() + 10000;
        while (activity.progressdialog.isShowing() && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(activity.progressdialog.isShowing());
        return activity;
    }

    @Test
    public void usGetsUsUnits() throws Exception
    {
        startLookup("US");
        MainActivity activity = firstLaunch();
        assertEquals("US", prefs().getString("country_code", null));
        assertEquals("g/dL", activity.button1.getText().toString());
        assertEquals("ng/dL", activity.button3.getText().toString());
        assertEquals("4.3", activity.txt_first.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.imgLogo).getVisibility());

        // The looked-up units are the baseline, so calculating with them asks nothing.
        tapCalculate(activity, "4.3", "40", "432.6");
        // A progress dialog is an AlertDialog, so seeing it still as the latest shows that
        // Calculate opened no unit prompt.
        assertSame(activity.progressdialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherCountriesGetMetricUnitsUnlessAChoiceIsSaved() throws Exception
    {
        // A saved testosterone unit wins over the country default, while albumin still takes the
        // metric default.
        prefs().edit().putString("Testosterone", "ng/mL").commit();
        startLookup("DE");
        MainActivity activity = firstLaunch();
        assertEquals("DE", prefs().getString("country_code", null));
        assertEquals("g/L", activity.button1.getText().toString());
        assertEquals("ng/mL", activity.button3.getText().toString());
        assertEquals("43", activity.txt_first.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgLogo).getVisibility());
    }

    @Test
    public void failedLookupClosesTheDialogAndStoresNothing() throws Exception
    {
        startLookup("US");
        // With the server stopped, the connection fails. The dialog must still close, and no
        // country is stored.
        lookup.stop();
        firstLaunch();
        assertFalse(prefs().contains("country_code"));
    }
}
