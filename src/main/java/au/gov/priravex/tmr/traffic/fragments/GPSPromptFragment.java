/*
 * Shows a cancellable dialog saying GPS is off. The fragment is the click listener for both
 * buttons: the positive button opens the system location-source settings and the negative button
 * dismisses the dialog.
 */
package au.gov.priravex.tmr.traffic.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.gov.priravex.tmr.traffic.R;

public class GPSPromptFragment extends DialogFragment implements DialogInterface.OnClickListener
{
	public GPSPromptFragment()
	{
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Opening settings leaves the dialog up; only the negative branch dismisses it directly.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
		}
		else
		{
			dialog.dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.title_gps_disabled).setMessage(R.string.message_gps_enable).setCancelable(
				true).setPositiveButton(R.string.action_settings, this).setNegativeButton(R.string.dialog_no, this).create();
	}
}
