/*
 * Runs a one-screen calculator that takes albumin, SHBG and testosterone values with their units,
 * passes them to a JavaScript function in a bundled HTML page, and shows the two results it
 * returns, with an up or down arrow. Units sit on three buttons and are chosen through
 * PickerDialogFragment, which reports back through didSelectValueFromPicker; chosen units are
 * saved in the TCALC preferences. On first launch a country lookup picks the default units.
 * btn1CurrentTitle and btn3CurrentTitle hold the current albumin and testosterone units, and
 * lastSelectedAlbumn and lastSelectedTestosterone hold the last saved ones; when they differ,
 * calculating shows a popup offering to save the units.
 */
package com.garvavan.tcalc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class MainActivity extends AppCompatActivity implements PickerDialogFragment.Callback
{
    /**
     * Filled by setResultLabels and blanked by clearAllValues.
     */
    public TextView lblResult1;
    public TextView lblResult2;
    Button button1;
    Button button2;
    Button button3;
    /**
     * Current albumin (button1) and testosterone (button3) unit text. It is sent to bereken and
     * compared with the lastSelected fields in btn_calculateTap.
     */
    CharSequence btn1CurrentTitle,btn3CurrentTitle;
    Button btnCalc;
    TextView noteTextView;
    ImageView imageArrow;
    /**
     * Created in code by getWebView rather than taken from the layout. It only hosts the
     * calculator page that runs the script.
     */
    WebView webView;
    ProgressDialog progressdialog;
    /**
     * Units last loaded or saved. When these differ from the current titles, btn_calculateTap
     * shows the save-units popup.
     */
    String lastSelectedAlbumn;
    String lastSelectedTestosterone;
    String lastSelectedSHBG;
    
    /**
     * Albumin, SHBG and testosterone inputs, in the order they are passed to bereken.
     */
    TextView txt_first;
    TextView txt_second;
    TextView txt_third;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        ActionBar bar = getSupportActionBar();
        bar.setIcon(R.drawable.ic_launcher);
        bar.setTitle(R.string.app_full_name);


        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        btnCalc = findViewById(R.id.btn_calc);
        noteTextView = findViewById(R.id.noteTextView);
        imageArrow = findViewById(R.id.imageArrow);
        // The arrow stays hidden until setResultLabels receives a result.
        imageArrow.setVisibility(View.GONE);
        
        // This must run before any calculation, because btn_calculateTap uses the webView field
        // that this call assigns.
        getWebView();
        
        lblResult1 = findViewById(R.id.lblResult1);
        lblResult2 = findViewById(R.id.lblResult2);
        
        txt_first = findViewById(R.id.txt_first);
        txt_second = findViewById(R.id.txt_second);
        txt_third = findViewById(R.id.txt_third);

        // Units, the country code and the dontshowagain flag all live in this one private
        // preferences file.
        SharedPreferences settings = getSharedPreferences("TCALC", Context.MODE_PRIVATE);
        // SHBG offers only nmol/L, so that is its default.
        button2.setText(settings.getString("SHBG", "nmol/L"));


        // An empty country code means no lookup has succeeded yet. The country is then fetched
        // over the network while a progress dialog covers the screen.
        if (settings.getString("country_code", "").length() == 0)
        {
            progressdialog = new ProgressDialog(this);
            progressdialog.setMessage("Please Wait....");
            progressdialog.show();
            Ion.with(this).load("http://ip-api.com/json").asJsonObject().setCallback(new FutureCallback<JsonObject>()
            {
                @Override
                public void onCompleted(Exception e, JsonObject object)
                {
                    // On an error or empty reply the dialog closes and nothing is stored. The
                    // lookup then repeats on the next launch, and the buttons keep their layout
                    // text.
                    if (e != null || object == null)
                    {
                        progressdialog.dismiss();
                        return;
                    }

                    SharedPreferences settings = getSharedPreferences("TCALC", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    // The code is stored so that later launches take the branch below instead of
                    // the network.
                    editor.putString("country_code", object.get("countryCode").getAsString());
                    editor.apply();

                    String countryCode = object.get("countryCode").getAsString();

                    Log.d("TAG", "Country code" + countryCode);

                    // US gets g/dL and ng/dL as defaults, and every other country gets g/L and
                    // nmol/L. A unit saved earlier under Albumn or Testosterone overrides either
                    // default.
                    if (countryCode.equalsIgnoreCase("US"))
                    {
                        findViewById(R.id.imgLogo).setVisibility(View.GONE);


                        button1.setText(settings.getString("Albumn", "g/dL"));
                        button3.setText(settings.getString("Testosterone", "ng/dL"));
                    } else
                    {
                        button1.setText(settings.getString("Albumn", "g/L"));
                        button3.setText(settings.getString("Testosterone", "nmol/L"));
                    }
                    // onCreate has already set these fields from the layout text by the time the
                    // reply arrives, so they are refreshed here to match the new defaults.
                    btn1CurrentTitle = button1.getText();
                    btn3CurrentTitle = button3.getText();
                    lastSelectedAlbumn = btn1CurrentTitle.toString();
                    lastSelectedTestosterone = btn3CurrentTitle.toString();
                    
                    // Default albumin sample: 43 for g/L and 4.3 for any other unit. g/L values
                    // are ten times g/dL values.
                    if(btn1CurrentTitle.toString().equalsIgnoreCase("g/L"))
                    {
                        txt_first.setText("43");
                    }
                    else
                    {
                        txt_first.setText("4.3");
                    }
                    progressdialog.dismiss();

                }
            });

        }


        // On first launch the code is still empty here because the lookup has not replied yet, so
        // this block only takes effect on later launches.
        String code = settings.getString("country_code", "");
        if (code.length() > 0)
        {
            if(code.equalsIgnoreCase("US"))
            {
                findViewById(R.id.imgLogo).setVisibility(View.GONE);


                button1.setText(settings.getString("Albumn", "g/dL"));
                button3.setText(settings.getString("Testosterone", "ng/dL"));
            }
            else
            {
                button1.setText(settings.getString("Albumn", "g/L"));
                button3.setText(settings.getString("Testosterone", "nmol/L"));
            }
        }

        Log.d("TITLE TAG",button3.getText().toString());
        // Current and last-saved units start out equal, so no save popup appears until the user
        // changes a unit.
        btn1CurrentTitle = button1.getText();
        btn3CurrentTitle = button3.getText();

        lastSelectedAlbumn = btn1CurrentTitle.toString();
        lastSelectedTestosterone = btn3CurrentTitle.toString();

        // Each input resets itself on focus and rejects a lone decimal point; see
        // focusEventForTextBox.
        focusEventForTextBox(txt_first);
        focusEventForTextBox(txt_second);
        focusEventForTextBox(txt_third);
        
        if(btn1CurrentTitle.toString().equalsIgnoreCase("g/L"))
        {
            txt_first.setText("43");
        }
        else
        {
            txt_first.setText("4.3");
        }
        
        Button moreAppsButton = findViewById(R.id.moreAppsButton);
        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The store app's market URI is tried first. If no app handles it, startActivity
                // throws ActivityNotFoundException and the https page opens instead.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://developer?id=SampleDev"));
                    startActivity(intent);
                } catch(Exception exception) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=SampleDev"));
                    startActivity(intent);
                }

            }
        });

    }


    /**
     * Adds two listeners to an input box. When the box gains focus, the albumin box resets to the
     * default sample for its unit, and the SHBG or testosterone box is emptied. The results are
     * then blanked so stale output never sits beside edited input.
     */
    void focusEventForTextBox(final TextView txtView)
    {
        txtView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus)
                {
                    if(txtView.equals(MainActivity.this.txt_first))
                    {
                        if(btn1CurrentTitle.toString().equalsIgnoreCase("g/L"))
                        {
                            MainActivity.this.txt_first.setText("43");
                        }
                        else
                        {
                            MainActivity.this.txt_first.setText("4.3");
                        }
                    }
                    else
                    {
                        txtView.setText("");
                    }
                    clearAllValues();
                }
            }
        });

        txtView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d("TAG", "COUNT ----- " + charSequence.toString() + " SLEngth " + charSequence.length());

                // Input that is only "." is cleared. For example, "." becomes empty, while "0."
                // and "4." are kept.
                if (charSequence.length() == 1 && charSequence.toString().contentEquals(".")) {
                    txtView.setText("");
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Sends a picked unit to a button based on the length of the list it came from. A list of 5
     * (testosterone) goes to button3. A list of 2 (albumin) goes to button1 and resets the albumin
     * sample to match. A list of 1 (SHBG) goes to button2. Changing the size of a picker list
     * changes this routing.
     */
    @Override
    public void didSelectValueFromPicker(String selectedValue, int arr_size)
    {

        selectedUnitAnalytics(selectedValue);

        Log.d("TITLE TAG",selectedValue);
        if (arr_size > 2)
        {
            button3.setText(selectedValue);
            // Only the current title changes here; lastSelectedTestosterone keeps the saved unit,
            // so the next calculation may offer to save.
            btn3CurrentTitle = selectedValue;
        }
        else if(arr_size == 2)
        {
            button1.setText(selectedValue);
            btn1CurrentTitle = selectedValue;
            if(btn1CurrentTitle.toString().equalsIgnoreCase("g/L"))
            {
                txt_first.setText("43");
            }
            else
            {
                txt_first.setText("4.3");
            }
        } else
        {
            button2.setText(selectedValue);
        }
    }

    /**
     * Reset TextField
     *
     * @param view
     */
    public void btnResetTap(View view)
    {
        // Reset restores the albumin default for the current unit, empties the other two inputs,
        // hides the arrow and blanks the results.
        if(btn1CurrentTitle.toString().equalsIgnoreCase("g/L"))
        {
            txt_first.setText("43");
        }
        else
        {
            txt_first.setText("4.3");
        }
        txt_second.setText("");
        txt_third.setText("");
        imageArrow.setVisibility(View.GONE);

        clearAllValues();

        // Any view's token works for hiding the keyboard, because all views in the window share
        // one token.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txt_second.getWindowToken(), 0);

    }

    /**
     * Called before each picker opens, on focus and before each calculation, so old results never
     * appear beside new inputs or units.
     */
    public void clearAllValues()
    {
        lblResult1.setText("");
        lblResult2.setText("");
        imageArrow.setVisibility(View.GONE);
    }

    /**
     * Each call replaces the webView field with a new WebView that has JavaScript and DOM storage
     * on. onCreate calls it once.
     */
    public WebView getWebView()
    {
        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        return webView;
    }


    /**
     * Opens picker
     *
     * @param view
     */
    public void button_firstTap(View view)
    {
        this.clearAllValues();
        DialogFragment newFragment = new PickerDialogFragment();
        Bundle args = new Bundle();
        // This list has two entries, and that length is what sends the choice to button1 in
        // didSelectValueFromPicker.
        args.putStringArray("arraylist", new String[]{"g/dL", "g/L"});
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "picker");
        // Records the button's text when the picker opens. The pick callback arrives later and
        // overwrites it.
        btn1CurrentTitle = ((Button) view).getText();
    }

    /**
     * Opens picker
     *
     * @param view
     */
    public void button_secondTap(View view)
    {

        this.clearAllValues();
        DialogFragment newFragment = new PickerDialogFragment();
        Bundle args = new Bundle();
        // A single entry, so the choice is sent to button2.
        args.putStringArray("arraylist", new String[]{"nmol/L"});
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "picker");
    }

    /**
     * Opens picker
     *
     * @param view
     */
    public void button_thirdTap(View view)
    {
        this.clearAllValues();
        DialogFragment newFragment = new PickerDialogFragment();
        Bundle args = new Bundle();
        // Five entries; any list longer than two sends the choice to button3.
        args.putStringArray("arraylist", new String[]{"ng/dL", "ng/mL", "nmol/dL", "nmol/mL", "nmol/L"});
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "picker");
        btn3CurrentTitle = ((Button) view).getText();
        selectedUnitAnalytics("");
    }

    /**
     * Runs on the UI thread, called from WebInterface.result with the script's output. The first
     * two strings are parsed as HTML, so any markup in them renders. The third must be numeric
     * text, since Float.parseFloat throws NumberFormatException otherwise.
     */
    public void setResultLabels(String free_testosterone, String bioavailable_testosterone, String free_testosterone_per)
    {
        lblResult1.setText(Html.fromHtml(free_testosterone));
        lblResult2.setText(Html.fromHtml(bioavailable_testosterone));
        imageArrow.setVisibility(View.VISIBLE);

        float percentage = Float.parseFloat(free_testosterone_per);

        // Above 0.225 shows the up arrow. For example, "0.3" shows up, while "0.225" or "0.2"
        // shows down.
        if (percentage > 0.225)
        {
            imageArrow.setImageResource(R.drawable.up);
        } else
        {
            imageArrow.setImageResource(R.drawable.down);
        }
    }

    /**
     * Opens the website in a browser
     *
     * @param view
     */
    public void btnLinkTap(View view)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://calcmaker.example"));
        startActivity(browserIntent);
    }

    /**
     * Calculate values here
     *
     * @param view
     */
    public void btn_calculateTap(View view)
    {

        calculateAnalyticsEvent();
        String first_str = txt_first.getText().toString();
        String second_str = txt_second.getText().toString();
        String third_str = txt_third.getText().toString();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txt_second.getWindowToken(), 0);

        // If any input is empty, a validation dialog appears and nothing is calculated.
        if(first_str.length() == 0 || second_str.length() == 0 || third_str.length() == 0)
        {
            ValidationDialogFragment dialogFragment = new ValidationDialogFragment();
            Bundle args = new Bundle();
            args.putString("message","Please fill in values for Albumin, SHBG and Testosterone before calculating");
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), "validation");
        }
        else
        {

            SharedPreferences settings = getSharedPreferences("TCALC", Context.MODE_PRIVATE);
            // A missing flag reads as false, so the popup is allowed by default.
            Boolean dontshowagain = settings.getBoolean("dontshowagain", false);

            if (!dontshowagain)
            {
                // The popup appears only when a unit differs from the last saved one. If the units
                // are unchanged, nothing is saved and the calculation goes ahead.
                if (!lastSelectedAlbumn.equalsIgnoreCase(btn1CurrentTitle.toString()) || !lastSelectedTestosterone.equalsIgnoreCase(btn3CurrentTitle.toString()))
                {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    LayoutInflater inflater = LayoutInflater.from(this);

                    final View dialogView = inflater.inflate(R.layout.alert_popup, null);

                    builder.setView(dialogView);
                    // builder.show creates and displays the dialog, and the returned alert is kept
                    // so its buttons can close it. The calculation below runs without waiting for
                    // an answer.
                    final AlertDialog alert = builder.show();

                    final CheckBox dontShowAgain = dialogView.findViewById(R.id.skipCheckBox);
                    dontShowAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Checking the box stores dontshowagain as true. Unchecking it removes
                            // the key, which then reads back as false.
                            if (dontShowAgain.isChecked()) {
                                Log.d("TAG", "CHECKED");
                                SharedPreferences settings = getSharedPreferences("TCALC", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("dontshowagain", true);
                                editor.apply();
                            } else {
                                Log.d("TAG", "UNCHECKED");
                                SharedPreferences settings = getSharedPreferences("TCALC", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.remove("dontshowagain");
                                editor.apply();

                            }
                        }
                    });

                    Button yesButton = dialogView.findViewById(R.id.btnYes);
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                            // Yes makes the current units the saved ones, both in memory and in
                            // preferences, so the popup stays away until a unit changes again.
                            // SHBG is always written as nmol/L.
                            lastSelectedAlbumn = btn1CurrentTitle.toString();
                            lastSelectedTestosterone = btn3CurrentTitle.toString();

                            SharedPreferences settings = getSharedPreferences("TCALC", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("Albumn", btn1CurrentTitle.toString());
                            editor.putString("SHBG", "nmol/L");
                            editor.putString("Testosterone", btn3CurrentTitle.toString());
                            editor.apply();

                        }
                    });

                    Button noButton = dialogView.findViewById(R.id.btnNo);
                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alert.dismiss();
                        }
                    });
                }
            } else
            {
                // With the popup switched off, the current units are saved on every calculation
                // without asking.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("Albumn", btn1CurrentTitle.toString());
                editor.putString("SHBG", "nmol/L");
                editor.putString("Testosterone", btn3CurrentTitle.toString());
                editor.apply();
            }

            String functionStr_text = "javascript:bereken(" + txt_first.getText()
                    + "," + txt_second.getText() + ","
                    + txt_third.getText() + " ," + button1.getText() + "," + button3.getText() + ")";

            String string_printText = "javascript:bereken('"+txt_first.getText()+"','" + txt_second.getText()+ "','" + txt_third.getText()+"','"+btn1CurrentTitle+"','"+btn3CurrentTitle+"')";
            Log.d("TAG", "PRINT FUNC ---------- " + string_printText + " FUNCT " + functionStr_text);

            // A new WebInterface is registered as JSInterface on each calculation; the page's
            // script returns its results through it.
            WebInterface appInterface = new WebInterface(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(appInterface, "JSInterface");

            this.clearAllValues();
            // Page loading is asynchronous, so bereken is only called from onPageFinished, once
            // the page's script exists.
            webView.loadUrl("file:///android_asset/test.html");
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // Each input and the two unit titles are passed as single-quoted arguments, so
                    // the script receives strings, e.g. bereken('4.3','30','500','g/dL','ng/dL').
                    view.loadUrl("javascript:bereken('" + txt_first.getText() + "','" + txt_second.getText() + "','" + txt_third.getText() + "','" + btn1CurrentTitle + "','" + btn3CurrentTitle + "')");
                }
            });

        }
    }

    void calculateAnalyticsEvent()
    {

    }

    void selectedUnitAnalytics(String selectedTitle)
    {

    }

}
