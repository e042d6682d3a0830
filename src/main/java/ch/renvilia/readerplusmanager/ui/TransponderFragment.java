package ch.renvilia.readerplusmanager.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import ch.renvilia.readerplusmanager.FragmentInterface;
import ch.renvilia.readerplusmanager.R;
import ch.renvilia.readerplusmanager.TransponderAdapter;
import ch.renvilia.readerplusmanager.data.Reader;
import ch.renvilia.readerplusmanager.data.Transponder;

import java.util.List;

/**
 * Das Fragment, welches alle zugewiesenen Transponder des gewählten Readers anzeigt.
 */
public class TransponderFragment extends Fragment {
    private ListView transponderListView;
    private Button btnAddTransponder;

    private OnTransponderFragmentEvent mCallback;
    private FragmentInterface mFragmentInterface;

    public interface OnTransponderFragmentEvent {

        /**
         * Dieser Callback wird verwendet, um weiter an der Activity zu senden, dass der Button
         * "add Transponder" geklickt wurde.
         *
         * @param readConnectedTransponder besagt, ob der Transponder vom verbundenen Reader gelesen werden soll
         */
        void onAddTransponderClicked(boolean readConnectedTransponder);

        /**
         * Dieser Callback wird verwendet, um weiter an der Activity zu senden, dass ein Transponder
         * selektiert wurde.
         *
         * @param transponder die Referenz auf den selektierten Transponder
         */
        void onTransponderSelected(Transponder transponder);

        /**
         * Dieser Callback wird verwendet, um weiter an der Activity zu senden, das ein Transponder
         * geloescht wurde.
         *
         * @param transponder die Referenz auf den Transponder, welcher geloescht wurde
         */
        void onTransponderDeleted(Transponder transponder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the root of transponder_list are not
        // applied.
        View readerView = inflater.inflate(R.layout.transponder_list, null);
        btnAddTransponder = (Button) readerView
                .findViewById(R.id.transponder_list_button_addtransponder);
        btnAddTransponder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding requires a selected reader; without one, a toast is shown and the
                // activity is not notified.
                if (mFragmentInterface.getSelectedReader() == null) {
                    Toast.makeText(getActivity(),
                            R.string.dialog_pleaseselectreader, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The add button always passes false, so nothing is read from the reader.
                mCallback.onAddTransponderClicked(false);
            }
        });

        transponderListView = (ListView) readerView
                .findViewById(R.id.transponder_list_listview);
        transponderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int position, long id) {

                // Relies on each row's tag being a TransponderViewHolder set by
                // TransponderAdapter. The position and id arguments are not used.
                TransponderAdapter.TransponderViewHolder viewHolder =
                        (TransponderAdapter.TransponderViewHolder) view.getTag();

                mCallback.onTransponderSelected(viewHolder.transponder);
            }
        });
        transponderListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.contextmenu_transponder_title);
                // Both items share group 1. The selection handler tells them apart by item id: 0
                // deletes, 1 shows events.
                menu.add(1, 0, 0, R.string.contextmenuitem_deletetransponder_title);
                menu.add(1, 1, 1, R.string.contextmenuitem_showevents_title);
            }
        });

        // Safe to call here because onAttach, which sets mFragmentInterface, runs before
        // onCreateView.
        LoadTransponders();
        return readerView;
    }

    /**
     * Gibt die Referenz des Transponders an der gegebenen Position zurueck.
     *
     * @param position die Position des zurueckzugebenden Transponders
     *
     * @return die Referenz des Transponders
     */
    public Transponder getItemAtPosition(int position) {
        // Assumes every adapter item is a Transponder. The position must lie within the adapter's
        // item count.
        return (Transponder) transponderListView.getItemAtPosition(position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement both interfaces; failing either cast reports both names.
            mCallback = (OnTransponderFragmentEvent) activity;
            mFragmentInterface = (FragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTransponderFragmentEvent and FragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, the callbacks are null, so a click or a LoadTransponders() call in that
        // state throws a NullPointerException.
        mCallback = null;
        mFragmentInterface = null;
    }

    /**
     * Diese Methode lädt die Transponder.
     */
    public void LoadTransponders() {
        // The non-short-circuit & evaluates both getters every time. The list loads only when both
        // are non-null; otherwise the list view keeps its previous adapter.
        if (mFragmentInterface.getSelectedReader() != null
                & mFragmentInterface.getDatabaseHandler() != null) {
            List<Transponder> listTransponder = mFragmentInterface
                    .getDatabaseHandler().getTransponders(
                            mFragmentInterface.getSelectedReader());
            LoadTransponders(listTransponder, mFragmentInterface.getSelectedReader());
        }
    }

    /**
     * Diese Methode setzt neue Transponder an Stelle der alten Liste.
     *
     * @param listTransponders die neue Liste der Transponder
     * @param selectedReader die Referenz auf den aktuell gewaehlten Reader
     */
    public void LoadTransponders(List<Transponder> listTransponders, Reader selectedReader) {
        // A new adapter replaces the old one each call, so the shown list is exactly
        // listTransponders with nothing merged.
        transponderListView.setAdapter(new TransponderAdapter(getActivity(),
                listTransponders, selectedReader));
    }
}
