package com.QualeNo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Action bar tabs over a ViewPager: choosing a tab shows its page, swiping selects its tab.
 * Subclasses call addTab after super.onCreate.
 */
public class TabSwipeActivity extends SherlockFragmentActivity {

	private ViewPager mViewPager;
	private TabsAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FragmentPagerAdapter needs a container id to attach and find its fragments
		mViewPager = new ViewPager(this);
		mViewPager.setId(R.id.pager);
		setContentView(mViewPager);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		adapter = new TabsAdapter();
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(adapter);
	}

	public void addTab(String title, Class<? extends Fragment> fragmentClass, Bundle args) {
		adapter.classes.add(fragmentClass.getName());
		adapter.args.add(args);
		adapter.notifyDataSetChanged();
		ActionBar bar = getSupportActionBar();
		bar.addTab(bar.newTab().setText(title).setTabListener(adapter));
	}

	/**
	 * The page in front is the primary item, so only its fragment's options menu is shown.
	 */
	private class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener,
			ViewPager.OnPageChangeListener {

		ArrayList<String> classes = new ArrayList<String>();
		ArrayList<Bundle> args = new ArrayList<Bundle>();

		TabsAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			return Fragment.instantiate(TabSwipeActivity.this, classes.get(position), args.get(position));
		}

		@Override
		public int getCount() {
			return classes.size();
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			mViewPager.setCurrentItem(tab.getPosition());
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		public void onPageSelected(int position) {
			getSupportActionBar().setSelectedNavigationItem(position);
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageScrollStateChanged(int state) {
		}
	}
}
