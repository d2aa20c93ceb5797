/*
 * Shows the entries kept by CitsDebugLogger as a vertical list with dividers, plus a back button
 * that hands off to the activity's back handling. onCreateView inflates the layout, wires the
 * button, reads the log entries once, sets up the RecyclerView and passes the entries to a
 * CitsItemAdapter, which colours and labels each row. This class does not refresh the list after
 * the view is created.
 */
package au.gov.priravex.tmr.traffic.fragments.debug;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.util.debug.CitsDebugLogger;

import java.util.ArrayList;

public class CitsDebugLoggerFragment extends Fragment {
    public final static String TAG = "DebugLogger";

    private RecyclerView mRecyclerView;

    public static CitsDebugLoggerFragment newInstance() {
        return new CitsDebugLoggerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_cits_debug_logger, container, false);
        // Get the back button view.
        final View backButton = rootView.findViewById(R.id.actionBarBackButton);
        // Set the back button on click.
        backButton.setOnClickListener(v -> getActivity().onBackPressed());

        // In each pair, the Boolean picks the row's colour and the String is the row's text.
        final ArrayList<Pair<Boolean, String>> items = CitsDebugLogger.getLogs();

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.citsdebugloggerRecyclerView);
        // A RecyclerView with no LayoutManager lays out no rows, so this must be set before the
        // list can show anything.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));

        loadDataAndUpdateUI(items);

        return rootView;
    }

    /**
     * Each call builds a fresh adapter over the given list and swaps it in, so mRecyclerView must
     * already be set.
     */
    private void loadDataAndUpdateUI(ArrayList<Pair<Boolean, String>> items) {
        CitsItemAdapter adapter = new CitsItemAdapter(getContext(), items);
        mRecyclerView.setAdapter(adapter);
    }
}
