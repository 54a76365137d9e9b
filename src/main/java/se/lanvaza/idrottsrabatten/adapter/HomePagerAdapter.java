/*
 * Supplies the home tabs to a ViewPager2. Positions 0 to 3 map to the popular, offers, search and
 * profile fragments. The tab count comes from the caller.
 */
package se.lanvaza.idrottsrabatten.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import se.lanvaza.idrottsrabatten.fragments.OffersFragment;
import se.lanvaza.idrottsrabatten.fragments.PopularFragment;
import se.lanvaza.idrottsrabatten.fragments.ProfileFragment;
import se.lanvaza.idrottsrabatten.fragments.SearchFragment;

public class HomePagerAdapter extends FragmentStateAdapter {

    private int mNumOfTabs;
    private int position;

    public HomePagerAdapter(@NonNull FragmentActivity fragmentActivity, int mNumOfTabs) {

        super(fragmentActivity);
        this.mNumOfTabs = mNumOfTabs;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position)
    {
        // Records the last page created. ViewPager2 may create pages next to the one shown, so
        // this is not necessarily the visible tab.
        this.position = position;
        switch (position)
        {
            case 0 :
                return new PopularFragment();

            case 1:
                return new OffersFragment();

            case 2 :
                return new SearchFragment();

            case 3:
                return new ProfileFragment();

            default:
                return null;
        }
    }

    @Override
    public int getItemCount()
    {
        return mNumOfTabs;
    }

    /**
     * Returns the value recorded by createFragment, or 0 before any page has been created.
     */
    public int getItemPosition()
    {
        return this.position;
    }

}
