/*
 * Shows the state of the connected reader and turns each button press into a call on the host
 * activity's OnConnectedReaderFragmentEvent. onAttach casts the activity to that callback and to
 * FragmentInterface, then announces the fragment through onConnectedReaderFragmentCreated.
 * onResume takes both from the activity again. onCreateView inflates the layout, keeps its views
 * in fields and wires the buttons. SetConnectedReader, setTransponderCount and
 * setImportedEventInfo later write into those views, so they must only be called once onCreateView
 * has run. dateFormatter, built in onCreate, formats every timestamp shown.
 */
package ch.renvilia.readerplusmanager.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.renvilia.readerplusmanager.FragmentInterface;
import ch.renvilia.readerplusmanager.R;
import ch.renvilia.readerplusmanager.ReaderInfo;
import ch.renvilia.readerplusmanager.data.Reader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectedReaderFragment extends Fragment {

	/**
	 * Set in onAttach and again in onResume; every button listener calls it without a null check.
	 */
	OnConnectedReaderFragmentEvent mCallback;
	FragmentInterface mFragmentInterface;

	/**
	 * The pattern gives day.month.year with a 24-hour clock in the default time zone, and the one
	 * instance serves both the reader clock and the last imported event timestamp.
	 */
	SimpleDateFormat dateFormatter;

	private TextView txtConnectedReader;
	private TextView txtLastImportedEventTimestamp;
	private TextView txtLastImportedEventPosition;
	private TextView txtLastEventPosition;
	private TextView txtTransponderCount;
	private TextView txtReaderClock;
	private TextView txtReaderSerial;

	private Button btnConnect;
	private ImageButton btnRefresh;
	private Button btnLoadSettings;
	private Button btnSaveSettings;
	private Button btnAddTransponder;
	private Button btnImportEvents;
	private Button btnUpdateEvents;
	private Button btnParameter;
	private Button btnSetClock;
	private Button btnSetSerial;

	/**
	 * Each button maps to one of these methods. onConnectedReaderFragmentCreated is the exception:
	 * onAttach calls it, before this fragment has any views.
	 */
	public interface OnConnectedReaderFragmentEvent
	{
		void onConnectedReaderFragmentCreated();
		void onConnectDisconnectClicked();
		void onRefreshClicked();
		void onLoadSettingsClicked();
		void onSaveSettingsClicked();
		void onAddTransponderClicked(boolean readConnectedTransponder);
		void onImportEventsClicked();
		void onUpdateEventsClicked();
		void onParameterClicked();
		void onSetClockClicked();
		void onSetSerialClicked();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		dateFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated with a null parent, so the layout root's own layout parameters are not resolved
		// against the container.
		View readerView = inflater.inflate(R.layout.connectedreader, null);

		txtConnectedReader = (TextView)readerView.findViewById(R.id.connectedreader_label_connectedreader_value);
		txtLastImportedEventTimestamp = (TextView)readerView.findViewById(R.id.connectedreader_label_lastimportedeventtimestamp_value);
		txtLastImportedEventPosition = (TextView)readerView.findViewById(R.id.connectedreader_label_lastimportedeventposition_value);
		txtLastEventPosition = (TextView)readerView.findViewById(R.id.connectedreader_label_lasteventposition_value);
		txtTransponderCount = (TextView)readerView.findViewById(R.id.connectedreader_label_transpondercount_value);
		txtReaderClock = (TextView)readerView.findViewById(R.id.connectedreader_label_readerclock_value);
		txtReaderSerial = (TextView)readerView.findViewById(R.id.connectedreader_label_readerserial_value);

		btnConnect = (Button)readerView.findViewById(R.id.connectedreader_button_connect);
		btnRefresh = (ImageButton) readerView.findViewById(R.id.connectedreader_button_refresh);
		btnImportEvents = (Button)readerView.findViewById(R.id.connectedreader_button_importevents);
		btnUpdateEvents = (Button)readerView.findViewById(R.id.connectedreader_button_updateevents);
		btnLoadSettings = (Button)readerView.findViewById(R.id.connectedreader_button_loadsettings);
		btnSaveSettings = (Button)readerView.findViewById(R.id.connectedreader_button_savesettings);
		btnAddTransponder = (Button)readerView.findViewById(R.id.connectedreader_button_addtransponder);
		btnParameter = (Button)readerView.findViewById(R.id.connectedreader_button_readerparameter);
		btnSetClock = (Button)readerView.findViewById(R.id.connectedreader_button_setclock);
		btnSetSerial = (Button)readerView.findViewById(R.id.connectedreader_button_setserial);

		btnConnect.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// The same button both connects and disconnects; SetConnectedReader sets its label
				// to show which one it does.
				mCallback.onConnectDisconnectClicked();
			}
		});

		btnRefresh.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				mCallback.onRefreshClicked();
			}
		});

		// Only Refresh starts disabled here; the other buttons keep their layout state until
		// SetConnectedReader sets them.
		btnRefresh.setEnabled(false);

		btnImportEvents.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				mCallback.onImportEventsClicked();
			}
		});

		btnUpdateEvents.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				mCallback.onUpdateEventsClicked();
			}
		});

		btnLoadSettings.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				mCallback.onLoadSettingsClicked();
			}
		});

		btnSaveSettings.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				mCallback.onSaveSettingsClicked();
			}
		});

		btnAddTransponder.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// Always passes true for readConnectedTransponder.
				mCallback.onAddTransponderClicked(true);
			}
		});

		btnParameter.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				mCallback.onParameterClicked();
			}
		});

		btnSetClock.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				mCallback.onSetClockClicked();
			}
		});

		btnSetSerial.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				mCallback.onSetSerialClicked();
			}
		});

		return readerView;
	}

	/**
	 * A null reader means no connection. In that case every action button except Connect is
	 * disabled and all value fields are blanked, and readerInfo is not read. With a non-null
	 * reader, readerInfo is dereferenced for the last event position, transponder count and clock,
	 * so it must not be null then.
	 */
	public void SetConnectedReader(Reader reader, ReaderInfo readerInfo)
	{
		btnRefresh.setEnabled(reader != null);
		btnImportEvents.setEnabled(reader != null);
		btnUpdateEvents.setEnabled(reader != null);
		btnLoadSettings.setEnabled(reader != null);
		btnSaveSettings.setEnabled(reader != null);
		btnAddTransponder.setEnabled(reader != null);
		// This enables the clock text view, not a button.
		txtReaderClock.setEnabled(reader != null);
		btnParameter.setEnabled(reader != null);
		btnSetClock.setEnabled(reader != null);
		btnSetSerial.setEnabled(reader != null);

		if(reader != null)
		{
			// The imported position and timestamp come from the stored Reader, while the last
			// event position comes from readerInfo.
			setImportedEventInfo(reader.getLastImportedEventPosition(), reader.getLastImportedEventTimestamp(), readerInfo.getReaderLastEventPosition());
			txtConnectedReader.setText(reader.getName());
			setTransponderCount(readerInfo.getReaderTransponderCount());
			btnConnect.setText(R.string.button_disconnect_text);
			
			// Whatever getReaderClock().getTime() returns is passed to the shared formatter.
			txtReaderClock.setText(dateFormatter.format(readerInfo.getReaderClock().getTime()));
			txtReaderSerial.setText(reader.getSerial());
		}
		else
		{
			btnConnect.setText(R.string.button_connect_text);
			txtConnectedReader.setText("");
			txtLastImportedEventTimestamp.setText("");
			txtLastImportedEventPosition.setText("");
			txtLastEventPosition.setText("");
			txtTransponderCount.setText("");
			txtReaderClock.setText("");
			txtReaderSerial.setText("");
		}
	}

	public void setTransponderCount(int transponderCount)
	{
		txtTransponderCount.setText(String.valueOf(transponderCount));
	}

	/**
	 * lastImportedEventTimestamp is read as milliseconds since the epoch. For example, 0 shows
	 * 01.01.1970 00:00:00 on a device set to UTC.
	 */
	public void setImportedEventInfo(int lastImportedEventPosition, long lastImportedEventTimestamp, int lastEventPosition)
	{
		txtLastImportedEventTimestamp.setText(dateFormatter.format(new Date(lastImportedEventTimestamp)));
		txtLastImportedEventPosition.setText(String.valueOf(lastImportedEventPosition));
		txtLastEventPosition.setText(String.valueOf(lastEventPosition));
	}

	/**
	 * Unlike onAttach, a host that does not implement the interfaces fails here with a plain
	 * ClassCastException, without the explanatory message.
	 */
	public void onResume()
	{
		super.onResume();

		// Take the callbacks from the current activity instance
		mCallback = (OnConnectedReaderFragmentEvent)getActivity();
		mFragmentInterface = (FragmentInterface)getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try
		{
			mCallback = (OnConnectedReaderFragmentEvent)activity;
			mFragmentInterface = (FragmentInterface)activity;
			// The callback runs inside the try, so a ClassCastException thrown from within the
			// activity's onConnectedReaderFragmentCreated is also reported with the must-implement
			// message.
			mCallback.onConnectedReaderFragmentCreated();
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnConnectedReaderFragmentEvent and FragmentInterface");
		}
	}
}
