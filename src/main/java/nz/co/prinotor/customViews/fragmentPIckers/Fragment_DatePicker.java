/*
 * Dialog fragment that shows a date picker seeded from its arguments and reports the chosen date
 * to the host activity, which must implement FragmentsInterface. onAttach captures the activity as
 * the callback before the dialog is built. onCreateDialog reads the start date and the requesting
 * screen's key from the arguments, and onDateSet hands the date back with that key.
 */
package nz.co.prinotor.customViews.fragmentPIckers;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.constants.FragmentKeys;
import nz.co.prinotor.fragments.FragmentsInterface;

public class Fragment_DatePicker extends DialogFragment implements
        DatePickerDialog.OnDateSetListener
{

    private int pYear = -1;
    private int pMonth = -1;
    private int pDay = -1;
    FragmentsInterface mCallback;
    private String currentFragment = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        currentFragment = getArguments().getString("currentFragment");
        int pDay = getArguments().getInt(AppConstants.DAY);
        int pMonth = getArguments().getInt(AppConstants.MONTH);
        int pYear = getArguments().getInt(AppConstants.YEAR);

        Calendar todayCal = Calendar.getInstance();
        todayCal.setTimeZone(TimeZone.getDefault());

        DatePickerDialog datePickerDialog;

        // Today is used only when the year argument is -1; Bundle.getInt returns 0 for an absent
        // key, so a caller that wants today must store -1 explicitly.
        if (pYear == -1)
        {
            int year = todayCal.get(Calendar.YEAR);
            int month = todayCal.get(Calendar.MONTH);
            int day = todayCal.get(Calendar.DAY_OF_MONTH);

            datePickerDialog = new DatePickerDialog(getActivity(), this, year,
                    month, day);

        } else {

            datePickerDialog = new DatePickerDialog(getActivity(), this, pYear,
                    pMonth, pDay);
        }

        // Every screen except event creation is limited to today or earlier, with the current time
        // in milliseconds as the upper bound.
        if (!currentFragment.equals(FragmentKeys.FRAGMENT_EVENTS_ADD)) {
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }

        return datePickerDialog;

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day)
    {
        pYear = year;
        pMonth = month;
        pDay = day;

        // The month is zero-based as DatePickerDialog delivers it, so March arrives as 2; the
        // arguments are ordered day, month, year.
        mCallback
                .updateDateSelection(pDay, pMonth, pYear, currentFragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Failing here turns a host without the interface into a clear error at attach time
            // rather than a crash later, when a date is set.
            mCallback = (FragmentsInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentsInterface");
        }
    }
}
