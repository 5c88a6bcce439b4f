/*
 * Dialog fragment that shows a 24-hour time picker seeded from its arguments and sends the chosen
 * time, with the requesting screen's key, to the host activity through FragmentsInterface.
 */
package nz.co.prinotor.customViews.fragmentPIckers;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.fragments.FragmentsInterface;

public class Fragment_TimePicker extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener {
    private int pHour = -1;
    private int pMinute = -1;
    private String currentFragment = "";
    FragmentsInterface mCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        currentFragment = getArguments().getString("currentFragment");

        int pMinute = getArguments().getInt(AppConstants.MINUTE);
        int pHour = getArguments().getInt(AppConstants.HOUR);

        final Calendar c = Calendar.getInstance();

        TimePickerDialog dialog;

        // The current hour and minute are used only when the hour argument is -1; absent keys read
        // as 0, which gives midnight rather than now.
        if (pHour == -1) {
            int minute = c.get(Calendar.MINUTE);
            int hour = c.get(Calendar.HOUR_OF_DAY);

            // The final true selects 24-hour display, so the hour ranges from 0 to 23.
            dialog = new TimePickerDialog(getActivity(), this, hour, minute,
                    true);

        } else {

            dialog = new TimePickerDialog(getActivity(), this, pHour, pMinute,
                    true);
        }

        return dialog;

    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        pMinute = minute;
        pHour = hour;
        // Minute comes before hour in this call, the reverse of the listener's own parameter
        // order.
        mCallback.updateTimeSelection(pMinute, pHour,
                currentFragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast also checks that the host activity implements the callback interface; a
            // failure is rethrown with the activity's name.
            mCallback = (FragmentsInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentsInterface");
        }
    }
}
