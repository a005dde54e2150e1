/*
 * Builds the dialog on demand from the fragment's own arguments, so a recreated fragment can
 * rebuild the same message.
 */
package com.garvavan.tcalc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the "message" argument, with one button that closes the dialog.
 */
public class ValidationDialogFragment extends DialogFragment
{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Needs arguments holding a "message" string; with no arguments set, getArguments() is
        // null and this throws. The null listener leaves closing to the dialog's default button
        // handling.
        builder.setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }
}
