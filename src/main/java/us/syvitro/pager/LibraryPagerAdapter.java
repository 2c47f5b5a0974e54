/*
 * Keeps the library pager's pages in three parallel lists filled by addFragment; getItem, getCount
 * and getPageTitle read them by position, and getPosition maps a tab type back to its page.
 */
package us.syvitro.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.util.AppSettings;

/**
 * The library's pages: one child fragment of parent per added tab type, in the order added.
 */
public final class LibraryPagerAdapter extends FragmentStatePagerAdapter {

    private final AppCompatActivity activity;
    /**
     * Only addFragment writes these lists, one entry each, so index i always describes page i.
     */
    private final List<Class<? extends Fragment>> fragments = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();
    private final List<Integer> titles = new ArrayList<>();

    public LibraryPagerAdapter(AppCompatActivity activity, Fragment parent) {
        super(parent.getChildFragmentManager());
        this.activity = activity;
    }

    public void addFragment(Class<? extends Fragment> fragmentClass, int type, int titleRes) {
        fragments.add(fragmentClass);
        types.add(type);
        titles.add(titleRes);
        // Makes the pager re-read getCount after each added page.
        notifyDataSetChanged();
    }

    /**
     * The page that shows the tab type. Type 7 is the page last used, as "last_used_tab" stores
     * it; a type with no page gives the first page.
     */
    public int getPosition(int type) {
        if (type == 7) {
            int last = AppSettings.getInstance(activity).getInt("last_used_tab", 0);
            // A stored index outside 0 to getCount()-1 gives the first page; with four pages a
            // stored 5 gives 0.
            return last >= 0 && last < getCount() ? last : 0;
        }
        // A type added twice maps to its first page.
        int position = types.indexOf(type);
        return position < 0 ? 0 : position;
    }

    @Override
    public Fragment getItem(int position) {
        return Fragment.instantiate(activity, fragments.get(position).getName());
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(titles.get(position));
    }
}
