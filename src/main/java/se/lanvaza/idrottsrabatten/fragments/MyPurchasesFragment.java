/*
 * Shows the user's redeem history as a vertical list. When the view is created, it first fills the
 * list from the locally stored JSON history, then keeps it in step with the activity-scoped view
 * model's LiveData. Both paths clear and refill the same `purchases` list that the adapter was
 * given, then notify the adapter, so the adapter must exist before either path runs. An item
 * decoration adds top padding above the first row only.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.adapter.PurchasedOffersAdapter;
import se.lanvaza.idrottsrabatten.datamodel.Purchase;
import se.lanvaza.idrottsrabatten.datamodel.RedeemHistoryResponse;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.db.DataSources;
import se.lanvaza.idrottsrabatten.viewmodels.DataViewModel;

public class MyPurchasesFragment extends Fragment {

    private DataViewModel dataViewModel;
    private RecyclerView recyclerView;
    private PurchasedOffersAdapter purchasedOffersAdapter ;
    private List<Purchase> purchases = new ArrayList<>();

    /**
     * The list is replaced only when both the response and its purchases are non-null, so a null
     * emission keeps the rows already shown, such as those loaded from the stored history. The
     * isAdded check skips updates after the fragment is detached.
     */
    private final Observer<RedeemHistoryResponse> redeemHistoryResponseObserver = new Observer<RedeemHistoryResponse>() {
        @Override
        public void onChanged(RedeemHistoryResponse redeemHistoryResponse) {
            if (isAdded()) {
                if (redeemHistoryResponse != null && redeemHistoryResponse.getPurchases() != null) {
                    purchases.clear();
                    purchases.addAll(redeemHistoryResponse.getPurchases());
                    purchasedOffersAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view model is scoped to the activity, so this fragment shares the redeem-history
        // LiveData with anything else in that activity that uses it.
        dataViewModel = new ViewModelProvider(requireActivity()).get(DataViewModel.class);
        return inflater.inflate(R.layout.fragment_my_purchases, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler);
        LinearLayoutManager llm = new LinearLayoutManager(requireActivity());
        // The adapter holds this same list instance, and all updates change it in place.
        // Reassigning `purchases` would leave the adapter showing a stale list.
        purchasedOffersAdapter = new PurchasedOffersAdapter(requireActivity(), purchases, requireActivity().getSupportFragmentManager());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(purchasedOffersAdapter);

        float padding = HelperClass.dipToPixels(requireActivity(), 10);
        recyclerView.addItemDecoration(new PaddingTopItemDecoration((int) padding));

        // This must come after the adapter is built, because it calls notifyDataSetChanged on it.
        // It shows the cached history before the live data arrives.
        getReedeemHistoryFromDB();

        // The activity is the lifecycle owner, so this registration would outlive the view, and
        // onDestroyView removes it explicitly. LiveData delivers its latest value on observe, and
        // a non-null value replaces the cached rows.
        dataViewModel.getRedeemHistoryResponse().observe(requireActivity(), redeemHistoryResponseObserver);
    }

    private void getReedeemHistoryFromDB(){
        String json = new DataSources().getHistory();
        // A null or empty stored history leaves the list untouched.
        if (json != null && !json.equals("")) {
            purchases.clear();
            try {
                Gson gson = new Gson();
                RedeemHistoryResponse response = gson.fromJson(json, RedeemHistoryResponse.class);
                purchases.addAll(response.getPurchases());
                purchasedOffersAdapter.notifyDataSetChanged();
            }catch (Exception e) {}
        }
    }

    @Override
    public void onDestroyView() {
        dataViewModel.getRedeemHistoryResponse().removeObserver(redeemHistoryResponseObserver);
        super.onDestroyView();
    }

    public class PaddingTopItemDecoration extends RecyclerView.ItemDecoration {
        private final int size;

        public PaddingTopItemDecoration(int size) {
            this.size = size;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // getChildAdapterPosition returns NO_POSITION for a view being removed, so only the
            // row bound to position 0 gets the extra top offset.
            int itemPosition = parent.getChildAdapterPosition(view);
            if (itemPosition == 0) {
                outRect.top += size;
            }
        }
    }
}
