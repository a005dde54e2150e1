/*
 * Shows a titled list of unit strings supplied in the "arraylist" argument. It reports the tapped
 * entry and the list's length to the host activity through Callback. The host is cast to Callback
 * on attach, so a host that does not implement it throws ClassCastException there; the reference
 * is dropped on detach.
 */
package com.garvavan.tcalc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

public class PickerDialogFragment extends DialogFragment
{

    private Callback callback;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        callback = (Callback) activity;
    }

    @Override
    public void onDetach()
    {
        this.callback = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The caller must set an "arraylist" string array in the arguments before showing the
        // dialog.
        final String[] units = getArguments().getStringArray("arraylist");

        builder.setTitle(R.string.alertTitle)
                .setItems(units, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Log.d("selected position", "Dialog --------------" + units[which] + "Length --------" + units.length);
                        // The length is passed because the receiver uses it to tell which unit
                        // list the choice came from.
                        PickerDialogFragment.this.callback.didSelectValueFromPicker(units[which], units.length);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Implemented by the host activity. arr_size is the number of entries in the list shown.
     */
    public interface Callback
    {
        public void didSelectValueFromPicker(String selectedValue, int arr_size);
    }
}
