/*
 * Shows the categories from the activity-scoped DataViewModel. Tapping a row opens
 * CategoryOffersFragment for that category. The list and adapter are created in the view step, and
 * an observer refills the list on each CategoriesResponse. The observer's lifecycle owner is the
 * activity, so onDestroyView removes it to stop updates to a dead view.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.adapter.CategoryAdapter;
import se.lanvaza.idrottsrabatten.datamodel.CategoriesResponse;
import se.lanvaza.idrottsrabatten.datamodel.Category;
import se.lanvaza.idrottsrabatten.interfaces.PositionListener;
import se.lanvaza.idrottsrabatten.viewmodels.DataViewModel;

public class CategoriesFragment extends Fragment {

    private CategoryAdapter categoryAdapter;
    private DataViewModel dataViewModel;

    /**
     * A final list shared with the adapter. It is refilled in place, never replaced, so the
     * adapter keeps the same reference.
     */
    private final List<Category> categoryList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dataViewModel = new ViewModelProvider(requireActivity()).get(DataViewModel.class);
        return inflater.inflate(R.layout.fragment_categories, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // A tap passes the category at that position as the "category" argument. The new fragment
        // is added on top in mainFrame, with no custom animation, and is put on the back stack
        // under its class name.
        recyclerView.setAdapter(categoryAdapter = new CategoryAdapter(requireActivity(), categoryList, new PositionListener() {
            @Override
            public void onPositionClicked(int position) {

                Bundle bundle = new Bundle();
                bundle.putSerializable("category", categoryList.get(position));

                FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
                Fragment categoryOffersFragment = new CategoryOffersFragment();
                categoryOffersFragment.setArguments(bundle);
                fragmentTransaction.add(R.id.mainFrame, categoryOffersFragment, "CategoryOffersFragment");
                fragmentTransaction.addToBackStack(categoryOffersFragment.getClass().toString());
                fragmentTransaction.commitAllowingStateLoss();

            }
        }));
        // At this point the list is still empty; data arrives through the observer registered
        // next.
        categoryAdapter.notifyDataSetChanged();

        // Registers with the activity as lifecycle owner; any value already held is delivered
        // straight away.
        dataViewModel.getCategoriesResponse().observe(requireActivity(), categoriesResponseObserver);
    }

    private final Observer<CategoriesResponse> categoriesResponseObserver = new Observer<CategoriesResponse>() {
        @Override
        public void onChanged(CategoriesResponse categoriesResponse) {
            // Skips null responses and any update arriving while the fragment is detached.
            if(isAdded() && categoriesResponse!=null){

                categoryList.clear();
                categoryList.addAll(categoriesResponse.getCategories());

                categoryAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDestroyView() {

        // Removal comes before super.onDestroyView, so no update reaches the adapter once the view
        // is gone.
        dataViewModel.getCategoriesResponse().removeObserver(categoriesResponseObserver);

        super.onDestroyView();
    }
}
