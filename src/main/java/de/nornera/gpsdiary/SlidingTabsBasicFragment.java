/*
 * Hosts the four page objects in a ViewPager and exposes public references to them, so other pages
 * can refresh each other through MainActivity.tabsFragment. The pager adapter builds each page
 * object and its view on demand, and nulls the reference when the pager destroys the page. Any of
 * the four fields can therefore be null, and callers check before use. Context-menu selections
 * reach the fragment and are forwarded to the page currently shown.
 */
package de.nornera.gpsdiary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.nornera.gpsdiary.pro.R;

/**
 * Hosts four pages in a ViewPager. The indices 0 settings, 1 categories, 2 locations and 3 entries
 * must agree across onContextItemSelected, instantiateItem, destroyItem and getPageTitle.
 */
public class SlidingTabsBasicFragment extends Fragment {

	private int startPage;
	public ViewPager viewPager;
	public SettingsPage settingsPage;
	public CategoriesPage categoriesPage;
	public LocationsPage locationsPage;
	public EntriesPage entriesPage;

	private SlidingTabLayout tabLayout; 

	/**
	 * The chosen page is only applied in onViewCreated, after the pager has an adapter.
	 */
	public SlidingTabsBasicFragment(int startPage) {
		this.startPage = startPage;
	}
	
	public SlidingTabsBasicFragment() {
		// default start page is the locations tab
		startPage = 2;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Routing follows the visible tab, because only the shown page's list can have raised the
		// context menu; the settings page passes through to the default handling.
		switch (viewPager.getCurrentItem()) {
			case 0:
				return super.onContextItemSelected(item);
			case 1:
				return categoriesPage.onContextItemSelected(item);
			case 2:
				return locationsPage.onContextItemSelected(item);
			case 3:
				return entriesPage.onContextItemSelected(item);
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 	Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_gpsdiary, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    viewPager = view.findViewById(R.id.viewpager);
        // setCurrentItem comes after the adapter is set, because a ViewPager without an adapter
        // has no items to select.
        viewPager.setAdapter(new TabsPagerAdapter());
        tabLayout = view.findViewById(R.id.sliding_tabs);
	    tabLayout.setViewPager(viewPager);
	    viewPager.setCurrentItem(startPage);
	}

	class TabsPagerAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {
			return 4;
		}
		
		@Override 
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so identity comparison
			// suffices.
			return object == view;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// getCount is 4, so the pager only asks for positions 0 to 3 and view is always
			// assigned.
			View view = null;
			switch (position) {
				case 0:
					settingsPage = new SettingsPage();
					view = settingsPage.createView(getActivity(), getContext(), container);
					break;
				case 1:
					// The field is set before createView, so code run inside createView already
					// sees this page as current.
					categoriesPage = new CategoriesPage();
					view = categoriesPage.createView(getActivity(), getContext(), container);
					break;				
				case 2:
					locationsPage = new LocationsPage();
					view = locationsPage.createView(getActivity(), getContext(), container);
					break;
				case 3:
					entriesPage = new EntriesPage();
					view = entriesPage.createView(getActivity(), getContext(), container);
					break;
			}
	        // The pager requires instantiateItem to add the view to the container itself.
	        container.addView(view);
	        return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			switch (position) {
			case 0:
				// Listeners are released before the reference is cleared; from then on other pages
				// see null and skip refreshing this one.
				settingsPage.releaseListeners();
				settingsPage = null;
				break;
			case 1:
				categoriesPage.releaseListeners();
				categoriesPage = null;
				break;
			case 2:
				locationsPage.releaseListeners();
				locationsPage = null;
				break;
			case 3:
				entriesPage.releaseListeners();
				entriesPage = null;
				break;
			}
			container.removeView((View) object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getResources().getString(R.string.settings);
			case 1:
				return getResources().getString(R.string.categories);
			case 2:
				return getResources().getString(R.string.locations);
			case 3:
				return getResources().getString(R.string.entries);
			default:
				break;
			}
			// Reached only for positions outside 0 to 3.
			return "Error";
		}
	}
}
