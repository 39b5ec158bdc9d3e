/*
 * Shows MyApp's shared feed list through either a list or a grid adapter and grows it page by page
 * as rows scroll by. onCreate marks the feed as the current screen and registers a load callback
 * that dismisses the progress dialog and refreshes whatever adapter MyApp holds at that moment.
 * showCategory and the menu both go through setupLayout, which builds a fresh adapter and scroll
 * listener and registers the adapter in MyApp. onRestart returns the feed's state after a user
 * screen has replaced it.
 */
package img.fave.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.mopub.mobileads.MoPubView;

import img.fave.android.util.Ads;

/**
 * The feed: the current category's images, popular at first, with older ones loaded as the user
 * scrolls. The menu switches list and grid, and popular and rising.
 */
public class MainActivity extends SherlockActivity {

	private ListView listview;
	private GridView gridview;
	private AQuery aq;
	private FaveHelper fh;
	private MyApp g;
	private MoPubView moPubView;
	/**
	 * Replaced by each showProgress call; the load callback and onDestroy dismiss only the newest
	 * dialog.
	 */
	protected ProgressDialog progressBar;

	@Override
	protected void onDestroy() {
		// An open dialog is dismissed so it does not outlive the activity's window.
		if (progressBar != null) {
			progressBar.dismiss();
		}
		if (moPubView != null) {
			moPubView.destroy();
			moPubView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		aq = new AQuery(this);
		aq.hardwareAccelerated11();

		g = (MyApp) getApplication();
		// Activity 0 makes MyApp's lookups and additions work on the feed list rather than the
		// user list.
		g.setActivity(0);

		listview = (ListView) findViewById(R.id.listview);
		gridview = (GridView) findViewById(R.id.gridview);

		fh = new FaveHelper(aq.getContext());
		// Runs for every page, first or later, and notifies the adapter MyApp holds when the page
		// lands, which setupLayout may have swapped since the request went out.
		fh.setOnImagesLoaded(new FaveListeners() {

			@Override
			public void onImagesLoaded(int itemCount) {
				if (progressBar != null) {
					progressBar.dismiss();
				}
				g.getImageAdapter().notifyDataSetChanged();
			}

		});

		showCategory("popular");

		EasyTracker.getTracker().sendView("Main");
	}

	/**
	 * The user screen saved the feed's state and put its own list in place: take the feed back.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// restoreMainData changes nothing unless a user screen made activity 1. setupLayout must
		// follow because MyApp holds a single adapter, which that screen may have replaced with
		// its own.
		g.restoreMainData();
		setupLayout();
		supportInvalidateOptionsMenu();
	}

	/**
	 * Replaces the feed with the category's first page.
	 */
	private void showCategory(String category) {
		// The list is cleared before the category changes, so rows of the old category never mix
		// with the new one's first page.
		g.getFaveImageList().clear();
		g.setCategory(category);
		setupLayout();
		showProgress();
		fh.getItem(true);
	}

	public void showProgress() {
		progressBar = new ProgressDialog(this);
		progressBar.setCancelable(true);
		progressBar.setMessage("Loading content ...");
		progressBar.show();
	}

	/**
	 * Each call gives the visible view a new adapter over MyApp's feed list and a new scroll
	 * listener whose counters start from zero. The adapter is also registered in MyApp, so the
	 * load callback notifies the adapter that is on screen.
	 */
	private void setupLayout() {
		if (g.isGrid()) {
			listview.setVisibility(View.GONE);
			gridview.setVisibility(View.VISIBLE);
			g.setImageAdapter(new ImageGridAdapter(aq.getContext(), R.layout.image_grid, g.getFaveImageList()));
			gridview.setAdapter(g.getImageAdapter());
			// Grid rows are clicked through this item listener, which reads the FaveImage from the
			// clicked view's tag, so the grid adapter must set that tag. List rows open their
			// image through ImageListAdapter's own row listener.
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent imageIntent = new Intent(getApplicationContext(), FaveSingleImageActivity.class);
					imageIntent.putExtra("id", ((FaveImage) v.getTag()).id);
					startActivity(imageIntent);
				}

			});
			gridview.setOnScrollListener(new EndlessScrollListener());
		} else {
			gridview.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
			g.setImageAdapter(new ImageListAdapter(aq.getContext(), R.layout.image_list, g.getFaveImageList()));
			listview.setAdapter(g.getImageAdapter());
			listview.setOnScrollListener(new EndlessScrollListener());
		}

		// Banner events 0 and 2 show a banner here, as on the user screen.
		if (MyApp.bannerAdsEvent == 0 || MyApp.bannerAdsEvent == 2) {
			moPubView = (MoPubView) findViewById(R.id.adViewMopub);
			Ads.initAds(this, moPubView);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item names the layout a tap would switch to, not the current one: in grid mode it
		// offers "List".
		MenuItem menuItemLayoutView = menu.findItem(R.id.how_to_show);

		if (g.isGrid()) {
			menuItemLayoutView.setTitle("List");
			menuItemLayoutView.setIcon(R.drawable.ic_action_list);
		} else {
			menuItemLayoutView.setTitle("Thumb");
			menuItemLayoutView.setIcon(R.drawable.ic_action_grid);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.how_to_show:
			g.toggleLayout();
			setupLayout();
			// Recreating the menu lets onPrepareOptionsMenu relabel the item for the new layout.
			supportInvalidateOptionsMenu();
			return true;
		case R.id.popular:
			showCategory("popular");
			return true;
		case R.id.rising:
			showCategory("rising");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Asks for the feed's next page when fewer than the threshold's rows (doubled in the grid) are
	 * left below the screen, once each time the list has grown.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {

		/**
		 * Spare rows below the screen that trigger a request; in grid mode the check uses 14.
		 */
		private int visibleThreshold = 7;
		private int previousTotal = 0;
		/**
		 * Starting true means the first onScroll that sees rows only records their count and
		 * clears the flag, and only then checks the threshold.
		 */
		private boolean loading = true;

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// A request counts as done once the row count passes the count recorded before it.
			// Until then loading stays true and no further request is sent.
			if (loading && totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
			}
			// Example in list mode, 30 rows with 5 visible: at first visible 18, 30 - 5 = 25 <= 7
			// + 18 = 25, so the next page is asked for. At 17, 25 > 24 and nothing happens.
			if (!loading && (totalItemCount - visibleItemCount) <= (g.isGrid() ? visibleThreshold * 2 : visibleThreshold) + firstVisibleItem) {
				// Without the row check an empty list would always ask, since 0 - 0 <= 7 + 0; that
				// is the state right after showCategory clears the list.
				if (totalItemCount > 0 && fh.isOnline()) {
					loading = true;
					fh.getItem(false);
				}
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
}
