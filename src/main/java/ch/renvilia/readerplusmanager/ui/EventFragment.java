/*
 * Lists the stored events of the selected reader for one chosen day. selectedDate starts as today
 * or as the day saved in onSaveInstanceState; the date picker's listener replaces it and reloads.
 * LoadEvents asks the host's FragmentInterface for the reader and database handler, queries that
 * day and swaps in a new EventAdapter. It therefore needs the fragment attached and its view
 * created.
 */
package ch.renvilia.readerplusmanager.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;

import ch.renvilia.readerplusmanager.EventAdapter;
import ch.renvilia.readerplusmanager.FragmentInterface;
import ch.renvilia.readerplusmanager.R;

import java.util.Calendar;

public class EventFragment extends Fragment {

	private FragmentInterface mFragmentInterface;

	private DatePickerDialog.OnDateSetListener mDateSetListener;
	private ListView eventListView;
	private Button btnSelectDate;
	private EventAdapter eventAdapter;
	private Calendar selectedDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// This is built before selectedDate is assigned below, which works because it only runs
		// after the user picks a date.
		mDateSetListener = new DatePickerDialog.OnDateSetListener()
		{
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				// Only year, month and day change; the time of day from getInstance stays, and
				// only the three date fields reach the query.
				selectedDate.set(year, monthOfYear, dayOfMonth);
				LoadEvents();
			}
		};

		selectedDate = Calendar.getInstance();

		if (savedInstanceState != null)
		{
			// MONTH was saved zero-based, as Calendar returns it, so it goes back into set
			// unchanged.
			selectedDate.set(savedInstanceState.getInt("YEAR"), savedInstanceState.getInt("MONTH"), savedInstanceState.getInt("DAY"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View eventsView = inflater.inflate(R.layout.event_list, null);

		eventListView = (ListView)eventsView.findViewById(R.id.events_list_listview);
		btnSelectDate = (Button)eventsView.findViewById(R.id.events_list_button_selectdate);

		btnSelectDate.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// -1 leaves the dialog without a message and true makes it cancelable.
				// selectedDate itself is passed, so the dialog opens on the day currently listed.
				DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(getActivity(), R.string.dialog_selectdate_title, -1, true, selectedDate, mDateSetListener);
				FragmentManager fm = getActivity().getSupportFragmentManager();
				datePickerDialogFragment.show(fm, getActivity().getString(R.string.dialog_selectdate_title));
			}
		});

		eventListView.setFastScrollEnabled(true);
		eventListView.setFastScrollAlwaysVisible(true);

		// Runs on every view creation, so a recreated view lists the restored day.
		LoadEvents();

		return eventsView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putInt("YEAR", selectedDate.get(Calendar.YEAR));
		savedInstanceState.putInt("MONTH", selectedDate.get(Calendar.MONTH));
		savedInstanceState.putInt("DAY", selectedDate.get(Calendar.DAY_OF_MONTH));

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try
		{
			mFragmentInterface = (FragmentInterface)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement FragmentInterface");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mFragmentInterface = null;
	}

	public void LoadEvents()
	{
		// If either the reader or the database handler is null, nothing is loaded and the list
		// keeps its current adapter. The single & calls both getters every time.
		if((mFragmentInterface.getSelectedReader() != null) & (mFragmentInterface.getDatabaseHandler() != null))
		{
			Cursor cursor = mFragmentInterface.getDatabaseHandler().getEvents(selectedDate.get(Calendar.YEAR),selectedDate.get(Calendar.MONTH),selectedDate.get(Calendar.DAY_OF_MONTH), mFragmentInterface.getSelectedReader());
			LoadEvents(cursor);
		}
	}

	/**
	 * Accepts a cursor from any query; the adapter keeps using it until the next call replaces it.
	 */
	public void LoadEvents(Cursor cursor)
	{
		if(eventAdapter != null)
		{
			// Closes the previous adapter's cursor before a new one replaces it.
			eventAdapter.changeCursor(null);
		}
		eventAdapter = new EventAdapter(getActivity(), cursor, 0);
		eventListView.setAdapter(eventAdapter);
	}
	
}
