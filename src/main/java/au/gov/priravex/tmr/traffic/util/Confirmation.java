package au.gov.priravex.tmr.traffic.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * A yes/cancel question before something that can't be undone.
 */
public final class Confirmation {

    public interface OnConfirmedListener {
        void onConfirmed();
    }

    private Confirmation() {
        // Disable construction.
    }

    /**
     * The listener is called only for the confirm button; cancelling does nothing.
     */
    public static void confirm(Context context, int messageRes, int confirmButtonRes, OnConfirmedListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(messageRes)
                .setPositiveButton(confirmButtonRes, (dialog, which) -> listener.onConfirmed())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
