/*
 * Builds an AlertDialog listing the strings of R.array.languages. Tapping an entry passes that
 * string to the hosting activity's setLanguage.
 */
package hu.ralrilor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import hu.ralrilor.activities.RalrilorActivity;
import hu.ralrilor.ralrilor.R;

/**
 * Lists the language codes of R.array.languages; a pick is handed to the activity.
 */
public class SelectDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] languages = getResources().getStringArray(R.array.languages);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(languages, new DialogInterface.OnClickListener() {
            // which is the tapped index into languages. The host must be a RalrilorActivity, or
            // the cast throws ClassCastException.
            public void onClick(DialogInterface dialog, int which) {
                ((RalrilorActivity) getActivity()).setLanguage(languages[which]);
            }
        });
        return builder.create();
    }
}
