/*
 * Launch and UI tests for MainActivity under Robolectric, plus helpers that CalculateTest and
 * CountryLookupTest import. prefs() opens the "TCALC" preferences, which the tests both seed and
 * check. start() stores a country and then launches through the package's launcher intent. pick()
 * opens a unit button's picker and taps one entry, and withText() finds a view by its text. The
 * tests cover the units and albumin default for each country, the three pickers, focus and Reset
 * behaviour, and the intents for more apps and the website.
 */
package com.garvavan.tcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{

    static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("TCALC", Context.MODE_PRIVATE);
    }

    /**
     * Starts MainActivity as the launcher starts it, with a country already stored so that no
     * lookup leaves this machine.
     */
    static MainActivity start(String countryCode)
    {
        prefs().edit().putString("country_code", countryCode).commit();
        Application app = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest, so launching this way fails if MainActivity
        // stops being the launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static View withText(MainActivity activity, String text)
    {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text contains the given text, ignoring case. It throws
        // IndexOutOfBoundsException when none does.
        return views.get(0);
    }

    @Test
    public void launchShowsTheCalculatorWithSavedAndDefaultUnits()
    {
        MainActivity activity = start("DE");

        assertTrue(activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertEquals(activity.getString(R.string.app_full_name), activity.getSupportActionBar().getTitle());
        assertEquals("nmol/L", activity.button2.getText().toString());
        assertEquals("g/L", activity.button1.getText().toString());
        // The albumin field starts at the default for its unit: 43 in g/L here, and 4.3 in g/dL
        // for US.
        assertEquals("43", activity.txt_first.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgLogo).getVisibility());
    }

    @Test
    public void laterLaunchSetsUnitsFromTheStoredCountryAndSavedChoices()
    {
        MainActivity activity = start("US");
        assertNull(activity.progressdialog);
        assertEquals("g/dL", activity.button1.getText().toString());
        assertEquals("ng/dL", activity.button3.getText().toString());
        assertEquals("4.3", activity.txt_first.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.imgLogo).getVisibility());

        // Saved unit choices beat the country defaults. The albumin field follows its unit, so g/L
        // shows 43 even for US.
        prefs().edit().putString("Albumn", "g/L").putString("Testosterone", "nmol/mL").commit();
        activity = start("US");
        assertEquals("g/L", activity.button1.getText().toString());
        assertEquals("nmol/mL", activity.button3.getText().toString());
        assertEquals("43", activity.txt_first.getText().toString());
    }

    static AlertDialog pick(Button unitButton, int item)
    {
        unitButton.performClick();
        // Idling lets the picker appear before it is fetched as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(item);
        return picker;
    }

    @Test
    public void eachPickerShowsItsPickOnItsOwnButton()
    {
        MainActivity activity = start("US");

        // The albumin picker has two entries. Picking g/L rewrites the field to 43, and picking
        // back to g/dL restores 4.3.
        AlertDialog picker = pick(activity.button1, 1);
        assertEquals(activity.getString(R.string.alertTitle), shadowOf(picker).getTitle().toString());
        assertEquals(2, shadowOf(picker).getItems().length);
        assertEquals("g/L", activity.button1.getText().toString());
        assertEquals("43", activity.txt_first.getText().toString());
        pick(activity.button1, 0);
        assertEquals("4.3", activity.txt_first.getText().toString());

        // Item 3 of the five testosterone entries is nmol/mL. Picking it leaves the albumin button
        // alone.
        picker = pick(activity.button3, 3);
        assertEquals(5, shadowOf(picker).getItems().length);
        assertEquals("nmol/mL", activity.button3.getText().toString());
        assertEquals("g/dL", activity.button1.getText().toString());

        // The SHBG picker has one entry, and using it changes no other button.
        picker = pick(activity.button2, 0);
        assertEquals(1, shadowOf(picker).getItems().length);
        assertEquals("nmol/L", activity.button2.getText().toString());
        assertEquals("nmol/mL", activity.button3.getText().toString());
    }

    @Test
    public void focusingAFieldRestoresOrEmptiesItAndClearsTheResults()
    {
        MainActivity activity = start("US");
        // Fills the results first so the focus change has something to clear.
        activity.setResultLabels("7.89 ng/dL", "185 ng/dL", "0.274");

        activity.txt_second.setText("40");
        // Focusing SHBG empties it and clears the results; focusing albumin puts back its unit
        // default instead.
        activity.txt_second.requestFocus();
        assertEquals("", activity.txt_second.getText().toString());
        assertEquals("", activity.lblResult1.getText().toString());
        assertEquals(View.GONE, activity.imageArrow.getVisibility());

        activity.txt_first.setText("5");
        activity.txt_first.requestFocus();
        assertEquals("4.3", activity.txt_first.getText().toString());

        // A lone "." is cleared as soon as it is set, with no focus change needed.
        activity.txt_third.setText(".");
        assertEquals("", activity.txt_third.getText().toString());
    }

    @Test
    public void resetRestoresAlbuminAndEmptiesTheRest()
    {
        MainActivity activity = start("DE");
        activity.txt_first.setText("40");
        activity.txt_second.setText("40");
        activity.txt_third.setText("15");
        activity.setResultLabels("0.274 nmol/L", "6.41 nmol/L", "0.274");

        // Found by its label; the comparison ignores case and matches part of a text.
        withText(activity, "Reset").performClick();

        assertEquals("43", activity.txt_first.getText().toString());
        assertEquals("", activity.txt_second.getText().toString());
        assertEquals("", activity.txt_third.getText().toString());
        assertEquals("", activity.lblResult2.getText().toString());
        assertEquals(View.GONE, activity.imageArrow.getVisibility());
    }

    @Test
    public void moreAppsOpensTheStoreAppOrElseTheWebStore()
    {
        MainActivity activity = start("DE");
        Application app = RuntimeEnvironment.getApplication();

        activity.findViewById(R.id.moreAppsButton).performClick();
        // Robolectric records started intents without checking them by default, so the store-app
        // URI is started here.
        assertEquals(Uri.parse("market://developer?id=SampleDev"), shadowOf(app).getNextStartedActivity().getData());

        // No store app: only a browser handles the web page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=SampleDev"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, as on a device without the store app. Only the web intent has
        // a resolver, so the second click must fall back to it.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.moreAppsButton).performClick();
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void linkOpensTheWebsite()
    {
        MainActivity activity = start("DE");
        // Tapping the view that shows the site name starts a plain ACTION_VIEW intent for it.
        withText(activity, "calcmaker.example").performClick();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://calcmaker.example"), browser.getData());
    }
}
