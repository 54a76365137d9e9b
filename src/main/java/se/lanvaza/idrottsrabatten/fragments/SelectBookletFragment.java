/*
 * Lists the booklets from the "CustomerBooklets" argument in a vertical RecyclerView. Tapping the
 * close button pops the fragment off the back stack. bookletList is rebuilt on each view creation,
 * so a recreated view does not repeat entries.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.adapter.BookletsAdapter;
import se.lanvaza.idrottsrabatten.datamodel.Booklet;
import se.lanvaza.idrottsrabatten.datamodel.CustomerBooklets;

public class SelectBookletFragment extends Fragment{

    private ArrayList<Booklet> bookletList;
    private CustomerBooklets customerBooklets;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_booklet,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recycler = view.findViewById(R.id.recycler);
        LinearLayout btnCross = view.findViewById(R.id.btnCross);
        bookletList = new ArrayList<>();

        // The caller puts a serialized CustomerBooklets under the key "CustomerBooklets". Its
        // booklets are copied into the list handed to the adapter.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                customerBooklets = (CustomerBooklets) bundle.getSerializable("CustomerBooklets");
            }
        }
        bookletList.addAll(customerBooklets.getBooklets());

        recycler.setLayoutManager(new LinearLayoutManager(requireActivity()));
        BookletsAdapter adapter = new BookletsAdapter(requireActivity(), bookletList);
        recycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStackImmediate runs synchronously, so the fragment is gone before the
                // click handler returns.
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
    }
}
