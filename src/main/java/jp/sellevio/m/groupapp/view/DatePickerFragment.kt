/*
 * Builds a DatePickerDialog whose starting date comes from a Calendar set to the given date.
 */
package jp.sellevio.m.groupapp.view

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle

import java.util.Calendar
import java.util.Date

/**
 * The chosen date goes to mListener. With no date given the picker opens on today.
 */
class DatePickerFragment(private val mContext: Context,
                         private val mListener: DatePickerDialog.OnDateSetListener,
                         private val mDate: Date?) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        // With a null date the Calendar keeps the current time. Calendar.MONTH is zero-based, and
        // DatePickerDialog takes its month in that same zero-based form.
        mDate?.let { calendar.time = it }
        return DatePickerDialog(mContext, mListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }
}
