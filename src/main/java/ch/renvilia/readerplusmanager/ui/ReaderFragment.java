/*
 * Shows the readers stored in the database as a list and tells the host activity which one was
 * tapped. onAttach takes the activity as both OnReaderFragmentEvent and FragmentInterface, and
 * onDetach drops them, so the click handler and LoadReaders depend on the fragment being attached.
 * onCreateView wires the list, loads the readers and then restores the list's saved state.
 * Long-pressing a row opens a context menu whose items carry ids 0 and 1, and getItemAtPosition
 * maps a row position back to its Reader.
 */
package ch.renvilia.readerplusmanager.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import ch.renvilia.readerplusmanager.FragmentInterface;
import ch.renvilia.readerplusmanager.R;
import ch.renvilia.readerplusmanager.ReaderAdapter;
import ch.renvilia.readerplusmanager.data.Reader;

import java.util.List;

public class ReaderFragment extends Fragment {

    private FragmentInterface mFragmentInterface;
    private OnReaderFragmentEvent mCallback;

    private ListView readerListView;
    private ReaderAdapter readerAdapter;

    // Container Activity must implement this interface
    public interface OnReaderFragmentEvent {
        void onReaderSelected(Reader reader);

        void onReaderDeleted(Reader reader);

        void onReaderEventCleanup(Reader reader);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View readerView = inflater.inflate(R.layout.reader_list, null);

        readerListView = (ListView)readerView.findViewById(R.id.readers_listview);
        readerListView.setItemsCanFocus(false);

        readerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ((CheckedTextView) view).setChecked(true);

                // The row's tag is the ReaderViewHolder set up by ReaderAdapter, which carries the
                // Reader the row shows.
                ReaderAdapter.ReaderViewHolder viewHolder = (ReaderAdapter.ReaderViewHolder)view.getTag();
                Reader reader = viewHolder.reader;
                mCallback.onReaderSelected(reader);

                // The activity title becomes the chosen reader's name only after the host has been
                // told.
                getActivity().setTitle(reader.getName());
            }
        });

        readerListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.contextmenu_reader_title);
                // The arguments are group, item id, order and title: delete is item 0 and event
                // cleanup is item 1, the ids a menu handler has to match.
                menu.add(0,0,0,R.string.contextmenuitem_deletereader_title);
                menu.add(0,1,1,R.string.contextmenuitem_cleanupevents_title);
            }
        });

        // Loading comes first so that the restored list state is applied to a list that already
        // has its adapter.
        LoadReaders();

        if (savedInstanceState != null) {
            // Restore the saved list state.
            readerListView.onRestoreInstanceState(savedInstanceState.getParcelable("ListInstanceState"));
        }

        return readerView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same key that onCreateView reads back.
        outState.putParcelable("ListInstanceState", readerListView.onSaveInstanceState());
    }

    public Reader getItemAtPosition(int position)
    {
        // ListView returns null here when no adapter is set or the position is negative; otherwise
        // the adapter's item is cast to Reader.
        return (Reader) readerListView.getItemAtPosition(position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try
        {
            mCallback = (OnReaderFragmentEvent)activity;
            mFragmentInterface = (FragmentInterface)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnReaderFragmentEvent and FragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallback = null;
        mFragmentInterface = null;
    }

    /**
     * Each call fetches the full list again and installs a new adapter, so it needs the fragment
     * attached and its view created.
     */
    public void LoadReaders()
    {
        List<Reader> listReaders = mFragmentInterface.getDatabaseHandler().getReaders();
        LoadReaders(listReaders);
    }


    private void LoadReaders(List<Reader> listReader)
    {
        readerAdapter = new ReaderAdapter(getActivity(), listReader);
        readerListView.setAdapter(readerAdapter);
    }
}
