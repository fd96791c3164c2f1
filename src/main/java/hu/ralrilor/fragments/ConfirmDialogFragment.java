package hu.ralrilor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A yes/no dialog whose texts and click listeners are supplied by the caller. The texts are kept in
 * the arguments, so a dialog that the framework restores shows them again; its listeners are not
 * kept, so the restored dialog's buttons only dismiss it.
 */
public class ConfirmDialogFragment extends DialogFragment {
    private String message;
    private String yes;
    private String no;
    private DialogInterface.OnClickListener yesCb;
    private DialogInterface.OnClickListener noCb;

    public ConfirmDialogFragment() {
    }

    public ConfirmDialogFragment(String message, String yes, String no, DialogInterface.OnClickListener yesCb, DialogInterface.OnClickListener noCb) {
        Bundle texts = new Bundle();
        texts.putString("message", message);
        texts.putString("yes", yes);
        texts.putString("no", no);
        setArguments(texts);
        this.noCb = noCb;
        this.yesCb = yesCb;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        message = getArguments().getString("message");
        yes = getArguments().getString("yes");
        no = getArguments().getString("no");
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null yesCb still shows the button; clicking it only dismisses the dialog.
        builder.setMessage(message)
                .setPositiveButton(yes, yesCb);
        // A null no text shows the positive button alone, and noCb is then ignored.
        if (no != null) {
            builder.setNegativeButton(no, noCb);
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
