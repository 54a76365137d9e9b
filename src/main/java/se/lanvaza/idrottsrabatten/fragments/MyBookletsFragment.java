/*
 * Lists the signed-in user's booklets from the activity-scoped DataViewModel. The RecyclerView's
 * adapter shares a list that an observer on the view model's LiveData refills in place. The
 * observer also switches between the list and the txtInfo empty message. onResume asks for a fresh
 * fetch whenever a token is stored, and onDestroyView removes the observer.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.adapter.MyBookletsAdapter;
import se.lanvaza.idrottsrabatten.datamodel.MyCustomerBooklets;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.viewmodels.DataViewModel;

public class MyBookletsFragment extends Fragment {

    private RecyclerView recyclerView;
    private List<MyCustomerBooklets> myCustomerBooklets;

    private DataViewModel dataViewModel;
    private MyBookletsAdapter myBookletsAdapter;

    private TextView txtInfo;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Scoped to the activity, so other fragments of that activity share this DataViewModel
        // instance and its data.
        dataViewModel = new ViewModelProvider(requireActivity()).get(DataViewModel.class);

        return inflater.inflate(R.layout.fragment_my_booklets, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recycler);
        txtInfo = view.findViewById(R.id.txtInfo);

        // The adapter keeps this list instance, so updates must clear and refill it rather than
        // assign a new list.
        myCustomerBooklets = new ArrayList<>();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(requireActivity());
        recyclerView.setNestedScrollingEnabled(false);
        myBookletsAdapter = new MyBookletsAdapter(requireActivity(), myCustomerBooklets);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(myBookletsAdapter);

        float padding = HelperClass.dipToPixels(requireActivity(), 10);
        recyclerView.addItemDecoration(new PaddingTopItemDecoration((int)padding));

        myBookletsAdapter.notifyDataSetChanged();

        // The activity is the lifecycle owner, so the observer would outlive this view; it is
        // therefore removed in onDestroyView and guarded by isAdded.
        dataViewModel.getMyCustomerBooklets().observe(requireActivity(), myCustomerBookletsObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no stored token nothing is fetched, and the list shows whatever the LiveData
        // already holds.
        if (!Config.getToken().isEmpty()) {
            dataViewModel.getCustomerBooklets();
        }
    }

    @Override
    public void onDestroyView() {
        dataViewModel.getMyCustomerBooklets().removeObserver(myCustomerBookletsObserver);
        super.onDestroyView();
    }

    /**
     * Adds top space only above the item at adapter position 0, here 10 dp, so there is a gap
     * before the first booklet but none between items.
     */
    public class PaddingTopItemDecoration extends RecyclerView.ItemDecoration {

        private final int size;

        public PaddingTopItemDecoration(int size) {
            this.size = size;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top += size;
            }
        }
    }

    /**
     * An empty result shows txtInfo and hides the list; any other result does the reverse. The
     * adapter is notified after the shared list is refilled.
     */
    private final Observer<List<MyCustomerBooklets>> myCustomerBookletsObserver = myCustomerBooklets -> {
        if(isAdded()) {
            this.myCustomerBooklets.clear();
            this.myCustomerBooklets.addAll(myCustomerBooklets);
            if(!this.myCustomerBooklets.isEmpty()) {
                txtInfo.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                txtInfo.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            myBookletsAdapter.notifyDataSetChanged();
        }
    };

}
