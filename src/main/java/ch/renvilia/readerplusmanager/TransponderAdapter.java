/*
 * List adapter that shows transponders, each with a checkbox for whether it is active on one
 * reader, and reads and writes that flag through its own DatabaseHandler. getView reuses rows
 * through a view holder stored as the tag of both the row and its checkbox, so a checkbox listener
 * can find the transponder its row currently shows. Toggling a checkbox writes the active flag to
 * the database at once.
 */
package ch.renvilia.readerplusmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import ch.renvilia.readerplusmanager.data.DatabaseHandler;
import ch.renvilia.readerplusmanager.data.Reader;
import ch.renvilia.readerplusmanager.data.Transponder;
import ch.renvilia.readerplusmanager.data.TransponderReader;

import java.util.List;

public class TransponderAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;	
	private List<Transponder> transponders;
	private Reader reader;
	private DatabaseHandler db;
	
	public TransponderAdapter(Context context, List<Transponder> transponders, Reader reader)
    {
        mInflater = LayoutInflater.from(context);
        this.transponders = transponders;
        this.reader = reader;
        db = new DatabaseHandler(context);
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		TransponderViewHolder holder;
		Transponder transponder = (Transponder) getItem(position);
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.transponder_item, null);
			
			holder = new TransponderViewHolder();
			holder.chkTransponderEnabled = (CheckBox) convertView.findViewById(R.id.transponder_item_checkbox);
			holder.txtTransponderId = (TextView) convertView.findViewById(R.id.transponder_item_transponderid);
			holder.txtTransponderName = (TextView) convertView.findViewById(R.id.transponder_item_transpondername);

			holder.chkTransponderEnabled.setTag(holder);			
			convertView.setTag(holder);
		}
		else {
			holder = (TransponderViewHolder) convertView.getTag();			
		}
		
		if (transponder != null) 
		{
			// Creates the link when it is missing, so merely displaying a row can add a database
			// record for this reader.
			TransponderReader transponderReader = db.getOrAddTransponderReader(transponder.getID(), reader.getID());

			// The old listener is removed before setChecked so setting a recycled row's state does
			// not fire it and write a flag for the transponder the row showed before.
			holder.chkTransponderEnabled.setOnCheckedChangeListener(null);
			holder.chkTransponderEnabled.setChecked(transponderReader.getActive() == 1);
			holder.txtTransponderId.setText(transponder.getTransponderID());
			holder.txtTransponderName.setText(transponder.getName());
			holder.transponder = transponder;
		}
		
		// A new listener is attached on every bind; it reads the transponder from the tagged
		// holder, not a captured variable, so it stays current when the row is recycled.
		holder.chkTransponderEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{		
				TransponderViewHolder currentHolder = (TransponderViewHolder) buttonView.getTag();
				
				if (isChecked) 
				{
					TransponderReader transponderReader = db.getOrAddTransponderReader(currentHolder.transponder.getID(), reader.getID());
					transponderReader.setActive(1);
					db.updateTransponderReader(transponderReader);
				}
				else 
				{					
					TransponderReader transponderReader = db.getOrAddTransponderReader(currentHolder.transponder.getID(), reader.getID());
					transponderReader.setActive(0);
					db.updateTransponderReader(transponderReader);
				}	
			}
		});
		
		return convertView;
	}

	@Override
	public int getCount() 
	{
		return transponders.size();
	}

	@Override
	public Object getItem(int position)
	{
		return transponders.get(position);
	}

	@Override
	public long getItemId(int position) 
	{		
		// Every row reports id 0.
		return 0;
	}
	
	public static class TransponderViewHolder
	{
		/**
		 * Updated on each bind to the transponder the row shows; the checkbox listener reads it
		 * from here.
		 */
		public Transponder transponder;
		public CheckBox chkTransponderEnabled;
		public TextView txtTransponderId;
		public TextView txtTransponderName;
	}
}
