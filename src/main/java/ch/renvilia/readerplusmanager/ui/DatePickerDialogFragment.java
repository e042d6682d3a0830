/*
 * Shows a DatePickerDialog inside a DialogFragment and reports the chosen date to a listener.
 * newInstance keeps the context, start date, listener and options in plain fields rather than in
 * the fragment arguments, so they exist only in that instance, and onCreate closes a recreated
 * copy. onCreateDialog builds the dialog from these fields. From Jelly Bean on, the listener is
 * attached to an OK button instead of the dialog constructor, so it fires only when OK is pressed.
 */
package ch.renvilia.readerplusmanager.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment
{
	private int mTitle;
	private int mText;
	private boolean mCancelable;
	private Context mContext;
	private Calendar mDate;
	private DatePickerDialog.OnDateSetListener mDateSetListener;

	public static String TAG = "DatePickerDialogFragment";

	/**
	 * titleResource and textResource are string resource ids; a negative value such as -1 leaves
	 * the title or message unset. date is only read for its year, month and day.
	 */
	public static DatePickerDialogFragment newInstance(Context context, int titleResource, int textResource, boolean cancelable, Calendar date, DatePickerDialog.OnDateSetListener dateSetListener)
	{
		DatePickerDialogFragment dialog = new DatePickerDialogFragment();
		dialog.mContext = context;
		dialog.mDate = date;
		dialog.mCancelable = cancelable;
		dialog.mTitle = titleResource;
		dialog.mText = textResource;
		dialog.mDateSetListener = dateSetListener;
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Recreated by the framework (e.g. on rotation), the fields newInstance set are gone, and
		// with them the caller's listener: the dialog is closed instead of being built from nulls.
		if (mContext == null)
		{
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so no
		// conversion is needed.
		final DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, getConstructorListener(), mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));

		// When false, the dialog's own cancel settings are left as they are.
		if(mCancelable)
		{
			datePickerDialog.setCancelable(true);
			datePickerDialog.setCanceledOnTouchOutside(true);
		}

		if(mText >= 0)
		{
			datePickerDialog.setMessage(mContext.getString(mText));
		}

		if (mTitle >= 0)
		{
			datePickerDialog.setTitle(mTitle);
		}

		if(hasJellyBeanAndAbove())
		{
			datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok),new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					DatePicker dp = datePickerDialog.getDatePicker();
					mDateSetListener.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
				}
			});

			// The empty handler lets Cancel close the dialog without reporting any date.
			datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{

				}
			});
		}

		return datePickerDialog;

	}

	private static boolean hasJellyBeanAndAbove()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Returning null on Jelly Bean and above leaves the dialog itself with no listener, so the
	 * date reaches mDateSetListener only through the OK button.
	 */
	private DatePickerDialog.OnDateSetListener getConstructorListener()
	{
		return hasJellyBeanAndAbove() ? null : mDateSetListener;
	}

}
