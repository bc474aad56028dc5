/*
 * Feeds a ViewPager from two parallel lists. addItem keeps fragments and titles the same length,
 * so one position indexes both. addItem does not call notifyDataSetChanged, so a caller that adds
 * pages after the pager has read getCount must call it.
 */
package application.salupogsm;

import java.util.ArrayList;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of fragments in the order they were added, each with its title.
 */
public class PagerAdapter extends FragmentPagerAdapter
{
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private ArrayList<String> titles = new ArrayList<String>();

	public PagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Appends a page.
	 */
	public void addItem(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
