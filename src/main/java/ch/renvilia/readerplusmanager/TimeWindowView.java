/*
 * Compound view that inflates from and to time fields and seven weekday checkboxes and binds them
 * to one TimeWindow. setTimeWindow copies the model into the widgets, and getTimeWindow copies the
 * widgets back into that same object and returns it, so an object passed in is changed by later
 * reads. The constructor reads an optional label attribute and starts with a window covering the
 * whole day on every weekday.
 */
package ch.renvilia.readerplusmanager;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.renvilia.readerplusmanager.data.TimeWindow;

public class TimeWindowView extends LinearLayout
{	
	private TextView txtLabel;
	
	private EditText txtTimeEventFrom;
	private EditText txtTimeEventTo;
	
	private CheckBox chkMonday;
	private CheckBox chkTuesday;
	private CheckBox chkWednesday;
	private CheckBox chkThursday;
	private CheckBox chkFriday;
	private CheckBox chkSaturday;
	private CheckBox chkSunday;
	
	private TimeWindow timeWindow;

	public TimeWindowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// The typed array is recycled straight after reading, as the framework requires for these
		// pooled arrays.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TimeWindowView);
        // The result is null when the label attribute is not set.
        String label_text = typedArray.getString(R.styleable.TimeWindowView_label);
        typedArray.recycle();
        
        // Inflating with this as root attaches the layout's children to this LinearLayout, so the
        // returned view is this view and the lookups below search it.
        View v = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.timewindowview, this);
        
        txtLabel = (TextView) v.findViewById(R.id.timewindowview_label);
        txtLabel.setText(label_text);
        
        txtTimeEventFrom = (EditText) v.findViewById(R.id.txtTimeEventFrom);
        txtTimeEventTo = (EditText) v.findViewById(R.id.txtTimeEventTo);
        chkMonday = (CheckBox) v.findViewById(R.id.chkMonday);
        chkTuesday = (CheckBox) v.findViewById(R.id.chkTuesday);
        chkWednesday = (CheckBox) v.findViewById(R.id.chkWednesday);
        chkThursday = (CheckBox) v.findViewById(R.id.chkThursday);
        chkFriday = (CheckBox) v.findViewById(R.id.chkFriday);
        chkSaturday = (CheckBox) v.findViewById(R.id.chkSaturday);
        chkSunday = (CheckBox) v.findViewById(R.id.chkSunday);
        
        setDefaultValues();
	}
	
	public void setDefaultValues()
	{
		// A new object is made so a window a caller set earlier is not overwritten with defaults.
		timeWindow = new TimeWindow();
		
		timeWindow.setFromHour(0);
		timeWindow.setFromMinute(0);
		// Defaults span 00:00 to 23:59 on all seven days.
		timeWindow.setToHour(23);
		timeWindow.setToMinute(59);
		timeWindow.setMonday(true);
		timeWindow.setTuesday(true);
		timeWindow.setWednesday(true);
		timeWindow.setThursday(true);
		timeWindow.setFriday(true);
		timeWindow.setSaturday(true);
		timeWindow.setSunday(true);
		
		setTimeWindow(timeWindow);
	}
	
	public void setTimeWindow(TimeWindow timeWindow)
	{
		// Only the reference is kept; getTimeWindow later writes into this same object.
		this.timeWindow = timeWindow;
				
		// Zero-padded HH:MM, so hour 7 and minute 5 become 07:05, the layout getTimeWindow parses
		// back.
		txtTimeEventFrom.setText(String.format("%02d:%02d", timeWindow.getFromHour(), timeWindow.getFromMinute()));
		txtTimeEventTo.setText(String.format("%02d:%02d", timeWindow.getToHour(), timeWindow.getToMinute()));
		chkMonday.setChecked(timeWindow.getMonday());
		chkTuesday.setChecked(timeWindow.getTuesday());
        chkWednesday.setChecked(timeWindow.getWednesday());
        chkThursday.setChecked(timeWindow.getThursday());
        chkFriday.setChecked(timeWindow.getFriday());
        chkSaturday.setChecked(timeWindow.getSaturday());
        chkSunday.setChecked(timeWindow.getSunday());
	}
	
	public TimeWindow getTimeWindow()
	{
		// Characters 0-1 are the hour and 3-4 the minute, so 07:30 gives 7 and 30; text under five
		// characters throws StringIndexOutOfBoundsException and non-digits throw
		// NumberFormatException.
		timeWindow.setFromHour(Integer.parseInt(txtTimeEventFrom.getText().toString().substring(0, 2)));
		timeWindow.setFromMinute(Integer.parseInt(txtTimeEventFrom.getText().toString().substring(3, 5)));
		timeWindow.setToHour(Integer.parseInt(txtTimeEventTo.getText().toString().substring(0, 2)));
		timeWindow.setToMinute(Integer.parseInt(txtTimeEventTo.getText().toString().substring(3, 5)));
		timeWindow.setMonday(chkMonday.isChecked());
		timeWindow.setTuesday(chkTuesday.isChecked());
		timeWindow.setWednesday(chkWednesday.isChecked());
		timeWindow.setThursday(chkThursday.isChecked());
		timeWindow.setFriday(chkFriday.isChecked());
		timeWindow.setSaturday(chkSaturday.isChecked());
		timeWindow.setSunday(chkSunday.isChecked());
		
		return timeWindow;
	}
}
