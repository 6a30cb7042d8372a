/*
 * Inflates the fixed fragment_history_data layout; it loads no data and keeps no state.
 */
package com.jalribex.teethcare.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.jalribex.teethcare.R;

public class HistoryDataFragment extends Fragment {
    /**
     * Fragments need a public no-argument constructor because the framework recreates them on its
     * own.
     */
    public HistoryDataFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_history_data, container, false);
    }

}
