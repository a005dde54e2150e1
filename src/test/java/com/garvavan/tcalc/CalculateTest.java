/*
 * Robolectric tests of the Calculate button, using the launch and preference helpers from
 * MainActivityTest. tapCalculate fills the three fields and clicks. runPage then acts as the
 * WebView: it fires onPageFinished and runs the page script and the loaded javascript: call in
 * Rhino. Results come back through the activity's own WebInterface, so the tests can check the
 * result labels and the arrow. The other tests cover the prompt that appears when the chosen units
 * differ from the saved baseline, and how its buttons and check box change the "TCALC"
 * preferences.
 */
package com.garvavan.tcalc;

import static com.garvavan.tcalc.MainActivityTest.pick;
import static com.garvavan.tcalc.MainActivityTest.prefs;
import static com.garvavan.tcalc.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CalculateTest
{

    /**
     * Arguments are in field order: albumin, SHBG, testosterone. Idling the main looper afterwards
     * runs posted work, so a dialog or WebView load is in place before the caller asserts.
     */
    static void tapCalculate(MainActivity activity, String albumin, String shbg, String testosterone)
    {
        activity.txt_first.setText(albumin);
        activity.txt_second.setText(shbg);
        activity.txt_third.setText(testosterone);
        activity.findViewById(R.id.btn_calc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Does the WebView's part: finishes loading the page, then runs its script and the call that
     * the activity loads, with JSInterface bound to the WebInterface that the activity registered.
     */
    static void runPage(MainActivity activity) throws IOException
    {
        // The shadow records loads but runs no page, so the asserts and callbacks below read what
        // the activity asked it to do.
        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals("file:///android_asset/test.html", webView.getLastLoadedUrl());
        webView.getWebViewClient().onPageFinished(activity.webView, webView.getLastLoadedUrl());

        final WebInterface webInterface = (WebInterface) webView.getJavascriptInterface("JSInterface");
        String page = new String(activity.getAssets().open("test.html").readAllBytes(), StandardCharsets.UTF_8);
        Context js = Context.enter();
        try
        {
            Scriptable scope = js.initStandardObjects();
            Scriptable jsInterface = js.newObject(scope);
            // Gives the script a JSInterface.result(a, b, c) that forwards to the Java object.
            // Each argument goes through Context.toString, so numbers arrive as their JavaScript
            // string form. A call with fewer than three arguments throws an index error.
            jsInterface.put("result", jsInterface, new BaseFunction()
            {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
                {
                    webInterface.result(Context.toString(args[0]), Context.toString(args[1]), Context.toString(args[2]));
                    return Context.getUndefinedValue();
                }
            });
            scope.put("JSInterface", scope, jsInterface);
            // Keeps only the text between the first "<script>" and "</script>"; 8 is the length of
            // "<script>". The page is assumed to have one plain script tag with no attributes.
            js.evaluateString(scope, page.substring(page.indexOf("<script>") + 8, page.indexOf("</script>")), "test.html", 1, null);
            // Runs after the page script so that the functions the page defines exist in scope
            // when the activity's call uses them.
            js.evaluateString(scope, webView.getLastLoadedUrl().substring("javascript:".length()), "call", 1, null);
        }
        finally
        {
            // Pairs with Context.enter(), which binds a Rhino context to this thread; skipping it
            // would leave the context attached for later tests.
            Context.exit();
        }
    }

    /**
     * Fails unless the arrow is shown, then returns the drawable resource it was made from, for
     * comparing with R.drawable.up or R.drawable.down.
     */
    static int arrow(MainActivity activity)
    {
        assertEquals(View.VISIBLE, activity.imageArrow.getVisibility());
        return shadowOf(activity.imageArrow.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void emptyFieldShowsTheMessageAndCalculatesNothing()
    {
        MainActivity activity = start("DE");
        tapCalculate(activity, "43", "", "15");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please fill in values for Albumin, SHBG and Testosterone before calculating",
                shadowOf(dialog).getMessage().toString());
        // No URL was loaded, so an empty field stops the calculation before anything reaches the
        // WebView.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void calculateShowsFreeAndBioavailableTestosteroneInTheChosenUnits() throws IOException
    {
        MainActivity activity = start("DE");
        tapCalculate(activity, "43", "40", "15");
        runPage(activity);
        assertEquals("0.274 nmol/L (1.82 %)", activity.lblResult1.getText().toString());
        assertEquals("6.41 nmol/L", activity.lblResult2.getText().toString());
        // Raising SHBG from 40 to 80, with albumin and testosterone unchanged, turns the arrow
        // from up to down.
        assertEquals(R.drawable.up, arrow(activity));

        tapCalculate(activity, "43", "80", "15");
        runPage(activity);
        assertEquals(R.drawable.down, arrow(activity));

        // The same values in US units give the same free testosterone.
        activity = start("US");
        // These are the DE inputs in US units: albumin 4.3 g/dL is 43 g/L, and testosterone 432.6
        // ng/dL is 15 nmol/L at 28.84 ng/dL per nmol/L. The bioavailable result matches too: 6.41
        // × 28.84 ≈ 185.
        tapCalculate(activity, "4.3", "40", "432.6");
        runPage(activity);
        assertEquals("7.89 ng/dL (1.82 %)", activity.lblResult1.getText().toString());
        assertEquals("185 ng/dL", activity.lblResult2.getText().toString());
        assertEquals(R.drawable.up, arrow(activity));
    }

    @Test
    public void yesSavesTheChangedUnitsAsTheNewBaseline()
    {
        MainActivity activity = start("DE");
        // Item 0 of the testosterone picker switches it to ng/dL, so the units no longer match the
        // saved baseline and Calculate prompts first.
        pick(activity.button3, 0);
        tapCalculate(activity, "43", "40", "432.6");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        prompt.findViewById(R.id.btnYes).performClick();
        assertFalse(prompt.isShowing());
        assertEquals("g/L", prefs().getString("Albumn", null));
        assertEquals("nmol/L", prefs().getString("SHBG", null));
        assertEquals("ng/dL", prefs().getString("Testosterone", null));

        tapCalculate(activity, "43", "40", "432.6");
        // The latest dialog is still the old prompt. With the units saved, the second calculation
        // opens nothing new.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noAndTheCheckBoxOnlyCloseOrSuppressThePrompt()
    {
        MainActivity activity = start("DE");
        // Item 0 of the albumin picker is g/dL, which differs from the DE baseline.
        pick(activity.button1, 0);
        tapCalculate(activity, "4.3", "40", "15");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();

        // The check box writes the preference straight away. Checking stores true, and unchecking
        // removes the key instead of storing false.
        prompt.findViewById(R.id.skipCheckBox).performClick();
        assertTrue(prefs().getBoolean("dontshowagain", false));
        prompt.findViewById(R.id.skipCheckBox).performClick();
        assertFalse(prefs().contains("dontshowagain"));

        prompt.findViewById(R.id.btnNo).performClick();
        assertFalse(prompt.isShowing());
        // No only closes the prompt and saves no units, so the next calculation asks again.
        assertFalse(prefs().contains("Albumn"));
        tapCalculate(activity, "4.3", "40", "15");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void whileSuppressedEachCalculationSavesTheUnitsWithoutAsking()
    {
        prefs().edit().putBoolean("dontshowagain", true).commit();
        MainActivity activity = start("DE");
        // Item 1 of the testosterone picker is ng/mL.
        AlertDialog picker = pick(activity.button3, 1);
        tapCalculate(activity, "43", "40", "0.4326");

        // The latest dialog is still the picker, so no prompt opened. The changed unit is saved at
        // once, and the unchanged albumin unit is saved with it.
        assertSame(picker, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("ng/mL", prefs().getString("Testosterone", null));
        assertEquals("g/L", prefs().getString("Albumn", null));
    }
}
