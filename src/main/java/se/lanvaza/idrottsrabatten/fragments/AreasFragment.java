/*
 * Shows the list of areas held by the activity-scoped DataViewModel. The view step builds an empty
 * list and an adapter. An observer then copies each AreasResponse into the list and refreshes the
 * adapter. The observer uses the activity as its lifecycle owner, so it outlives this view, which
 * is why onDestroyView removes it explicitly.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.adapter.AreaAdapter;
import se.lanvaza.idrottsrabatten.datamodel.Area;
import se.lanvaza.idrottsrabatten.datamodel.AreasResponse;
import se.lanvaza.idrottsrabatten.viewmodels.DataViewModel;

public class AreasFragment extends Fragment {

    private DataViewModel dataViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is obtained from the activity, so fragments of the same activity that ask
        // for DataViewModel share one instance.
        dataViewModel = new ViewModelProvider(requireActivity()).get(DataViewModel.class);
        return inflater.inflate(R.layout.fragment_areas, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recycler = view.findViewById(R.id.recycler);
        areas = new ArrayList<>();
        recycler.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recycler.setAdapter(areaAdapter = new AreaAdapter(requireActivity(), areas, requireActivity().getSupportFragmentManager()));
        areaAdapter.notifyDataSetChanged();

        // If the LiveData already holds a value, it is delivered to the observer right after
        // registration.
        dataViewModel.getAreasResponse().observe(requireActivity(), areasResponseObserver);
    }

    @Override
    public void onDestroyView() {

        dataViewModel.getAreasResponse().removeObserver(areasResponseObserver);

        super.onDestroyView();
    }

    private List<Area> areas;
    private AreaAdapter areaAdapter;

    private final Observer<AreasResponse> areasResponseObserver = new Observer<AreasResponse>() {
        @Override
        public void onChanged(AreasResponse areasResponse) {
            // The isAdded check ignores values delivered while the fragment is detached; a
            // response with null areas leaves the list empty.
            if (isAdded()) {
                areas.clear();

                if (areasResponse.getAreas() != null)
                    areas.addAll(areasResponse.getAreas());

                areaAdapter.notifyDataSetChanged();
            }
        }
    };
}
