/*
 * Feeds a list of readers to an AdapterView, showing each reader's name in a reader_item row. The
 * adapter keeps the list reference it is given, so it reflects changes the caller makes to that
 * list. A view holder stored in each row's tag avoids repeated findViewById calls when rows are
 * recycled.
 */
package ch.renvilia.readerplusmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.renvilia.readerplusmanager.data.Reader;

import java.util.List;

public class ReaderAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Reader> readers;

    public ReaderAdapter(Context context, List<Reader> readers) {
        mInflater = LayoutInflater.from(context);
        this.readers = readers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast is safe here because getItem only ever returns elements of the reader list.
        Reader reader = (Reader) getItem(position);
        ReaderViewHolder holder;

        // Only freshly inflated rows create a holder. Recycled rows reuse the holder already
        // stored in their tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.reader_item, null);

            holder = new ReaderViewHolder();
            holder.txtReaderName = (TextView) convertView.findViewById(R.id.reader_item_readername);
            convertView.setTag(holder);
        } else {
            holder = (ReaderViewHolder) convertView.getTag();
        }
        
        holder.txtReaderName.setText(reader.getName());
        
        // The holder keeps the bound reader, so click handlers can read it from the view's tag.
        holder.reader = reader;

        return convertView;
    }

    public int getReaderPosition(Reader reader) {
        // indexOf depends on Reader.equals and returns -1 when the reader is not in the list.
        return readers.indexOf(reader);
    }

    @Override
    public int getCount() {
        return readers.size();
    }

    @Override
    public Object getItem(int position) {
        return readers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by item id.
        return 0;
    }

    public static class ReaderViewHolder {
        public Reader reader;
        public TextView txtReaderName;
    }

}
