/*
 * Shows stores to choose from, taken from a "content" argument, an "actor" argument or both. When
 * both are present, both sets of stores are listed and the actor's name becomes the heading. The
 * adapter receives the fragment manager and both arguments, either of which may be null. While its
 * view exists, the fragment is registered with MainActivity, and onDestroyView clears that.
 * Tapping the cross or the backdrop pops it off the back stack.
 */
package se.lanvaza.idrottsrabatten.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.adapter.StoreAdapter;
import se.lanvaza.idrottsrabatten.datamodel.Actor;
import se.lanvaza.idrottsrabatten.datamodel.Content;
import se.lanvaza.idrottsrabatten.datamodel.Store;
import se.lanvaza.idrottsrabatten.helper.Logger;

public class SelectLocationFragment extends Fragment {

    private List<Store> stores = new ArrayList<>();
    private RelativeLayout layoutBg;
    private Content content;
    private Actor actor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_location,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView txtHeading = view.findViewById(R.id.txtHeading);
        RecyclerView recycler = view.findViewById(R.id.recycler);
        LinearLayout btnCross = view.findViewById(R.id.btnCross);
        layoutBg = view.findViewById(R.id.layoutBG);
        recycler.setLayoutManager(new LinearLayoutManager(requireActivity()));

        // A recreated view lists the stores afresh instead of appending them again.
        stores.clear();
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                content = (Content) bundle.getSerializable("content");
                actor = (Actor)bundle.getSerializable("actor");

                if (content != null) {
                    if (content.getStores() != null) {
                        stores.addAll(content.getStores());
                    }
                    // The heading from content is the first actor of the first store, and it is
                    // set only when each level is non-null and non-empty.
                    if (content.getStores() != null && content.getStores().size() > 0 && content.getStores().get(0).getActors() != null && content.getStores().get(0).getActors().size() > 0) {
                        txtHeading.setText(content.getStores().get(0).getActors().get(0).getName());
                    }
                }

                // This runs after the content block, so an actor's stores are appended after any
                // content stores and its name overwrites the heading.
                if (actor != null) {
                    stores.addAll(actor.getStores());
                    txtHeading.setText(actor.getName());
                }
            }
        }

        // content and actor are passed through as read, so either can be null here.
        StoreAdapter adapter = new StoreAdapter(requireActivity(), stores, requireActivity().getSupportFragmentManager(), content, actor);
        recycler.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        btnCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        layoutBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // As in the other overlays, the dark backdrop appears after 300 ms, and only if the
        // fragment is still attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    layoutBg.setBackgroundColor(requireActivity().getResources().getColor(R.color.backgroundDark));
                }
            }
        }, 300);

        ((MainActivity)requireActivity()).setSelectLocationFragment(this);
    }

    @Override
    public void onDestroyView() {
        // Clearing the registration keeps MainActivity from holding a fragment whose view is gone.
        super.onDestroyView();
        ((MainActivity)requireActivity()).setSelectLocationFragment(null);
    }

    /**
     * Removes the fragment with its own transaction instead of popping the back stack. Any
     * exception is logged rather than thrown.
     */
    public void removeThisFragment(){
        try {
            requireActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        } catch (Exception e) {
            Logger.log(e.toString());
        }
    }
}
