/*
 * Gives top-list activities a shared action bar menu: home closes the activity, and each of the
 * three sort items clears the list's adapter, shows the progress bar and calls its sort hook,
 * which subclasses override.
 */
package com.QualeNo;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Subclasses must assign progressBar and listView before a sort item is chosen.
 */
public class Base_TopActivity extends SherlockActivity {

	protected ProgressBar progressBar;
	protected AbsListView listView;
	
	
	/**
	 * Action Bar Item selsct
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.topusers, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.menuSortMessages:

			// Clearing the adapter removes the old rows while a sort runs. Nothing here hides
			// progressBar or sets a new adapter again; that is left to the hook.
			listView.setAdapter(null);
			progressBar.setVisibility(View.VISIBLE);
			
			sortByMessages();
			
			break;
			
		case R.id.menuSortRating:

			listView.setAdapter(null);
			progressBar.setVisibility(View.VISIBLE);
			
			sortByRating();
			
			break;
			
		case R.id.menuSortLikes:

			listView.setAdapter(null);
			progressBar.setVisibility(View.VISIBLE);
			
			sortByLikes();
			
			break;
		}

		// super is called for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}

	// Sortier-Hooks, von Unterklassen zu überschreiben
	protected void sortByMessages() {		
	}
	
	/**
	 * The hooks are empty by default, so without overrides a sort item leaves the list empty and
	 * the progress bar showing.
	 */
	protected void sortByRating() {		
	}
	
	protected void sortByLikes() {		
	}
}
