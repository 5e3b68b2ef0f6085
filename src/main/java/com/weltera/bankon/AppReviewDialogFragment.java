/*
 * Builds a two-button rating prompt and hands the user's choice back to the host activity instead
 * of acting on it. onAttach stores the host as the listener, and onCreateDialog wires each button
 * to one listener method, passing this fragment so the host can tell which dialog answered.
 */
package com.weltera.bankon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class AppReviewDialogFragment extends DialogFragment {

        /**
         * The hosting activity must implement this, or onAttach throws a ClassCastException.
         */
        public interface AppReviewDialogListener {
            public void onDialogPositiveClick(DialogFragment dialog);
            public void onDialogNegativeClick(DialogFragment dialog);
        }

        AppReviewDialogListener listener;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                // The context given to onAttach is the host activity, so this cast succeeds only
                // when that activity implements the interface. The listener is set here before
                // onCreateDialog runs.
                listener = (AppReviewDialogListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(getActivity().toString());
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage(R.string.app_review_dialog_message)
                    .setPositiveButton(R.string.app_review_dialog_rate_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDialogPositiveClick(AppReviewDialogFragment.this);
                        }
                    })
                    .setNegativeButton(R.string.app_review_dialog_cancel_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            listener.onDialogNegativeClick(AppReviewDialogFragment.this);
                        }
                    });

            return builder.create();
        }
}
