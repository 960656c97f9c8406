/*
 * Shows a date picker that opens on the latest allowed birthday and accepts only dates that keep
 * the age between minAge and maxAge. newInstance sets the bounds and the listener before the
 * dialog is built.
 */
package com.lanteren.application.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * A date picker for a birthday whose dates keep the age between minAge and maxAge.
 */
public class DatePickerFragment extends DialogFragment {

    private int minAge;

    private int maxAge;

    private DatePickerDialog.OnDateSetListener listener;

    public static DatePickerFragment newInstance(int minAge, int maxAge, DatePickerDialog.OnDateSetListener listener) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.minAge = minAge;
        fragment.maxAge = maxAge;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar latest = Calendar.getInstance();
        // For minAge 18 and maxAge 80, latest is today 18 years back and earliest is today 80
        // years back.
        latest.add(Calendar.YEAR, -minAge);
        Calendar earliest = Calendar.getInstance();
        earliest.add(Calendar.YEAR, -maxAge);

        // Calendar numbers months from 0, as DatePickerDialog expects.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), listener,
                latest.get(Calendar.YEAR), latest.get(Calendar.MONTH), latest.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(latest.getTimeInMillis());
        // Dates before earliest would mean an age above maxAge.
        dialog.getDatePicker().setMinDate(earliest.getTimeInMillis());
        return dialog;
    }
}
