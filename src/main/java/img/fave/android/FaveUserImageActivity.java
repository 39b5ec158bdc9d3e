/*
 * Lists one user's images, whose id comes in the user_id extra, as a grid or a list, and loads
 * more pages while scrolling. onCreate saves MyApp's main data, marks activity 1, empties the user
 * list and installs an adapter over that list in MyApp. It does this before any request, because
 * FaveHelper refreshes whatever adapter MyApp holds. The first page is requested with up true, and
 * EndlessScrollListener requests later pages with up false. The layout menu item flips MyApp's
 * grid setting and rebuilds the adapter and scroll listener.
 */
package img.fave.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

public class FaveUserImageActivity extends SherlockActivity {

	private ListView listview;
	private GridView gridview;
	private AQuery aq;
	private FaveHelper fh;
	private String userId;
	private MyApp g;
	private MoPubView moPubView;
	protected ProgressDialog progressBar;

	@Override
	protected void onDestroy() {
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
		setContentView(R.layout.activity_user);
		
		aq = new AQuery(this);
		aq.hardwareAccelerated11();
		
		g = (MyApp) getApplication();
		g.saveMainData();
		// FaveSingleImageActivity reads this value to hide the username.
		g.setActivity(1);
		g.resetUserList();
		
		listview = (ListView) findViewById(R.id.listview_u);
		gridview = (GridView) findViewById(R.id.gridview_u);
		
		// Must run before the first request, since jsonImagesCb calls notifyDataSetChanged on
		// MyApp's adapter, which setupLayout creates.
		setupLayout();
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			userId = extras.getString("user_id");
			fh = new FaveHelper(aq.getContext());
			
			showProgress();
			
			fh.getUserItem(true, userId);

			fh.setOnImagesLoaded(new FaveListeners() {
	
				@Override
				public void onImagesLoaded(int itemCount) {
					if (progressBar != null) {
						progressBar.dismiss();
					}
					g.getImageAdapter().notifyDataSetChanged();
					
				}
			
			});
			
			EasyTracker.getTracker().sendView("Users Image");
		}
	}
	
	public void showProgress() {
		progressBar = new ProgressDialog(this);
		progressBar.setCancelable(true);
		progressBar.setMessage("Loading content ...");
		progressBar.show();
	}

	private void setupLayout() {
		if (g.isGrid()) {
			listview.setVisibility(View.GONE);
			gridview.setVisibility(View.VISIBLE);
			// ImageGridAdapter ignores this layout id and inflates image_grid itself.
			g.setImageAdapter(new ImageGridAdapter(aq.getContext(), R.layout.image_list, g.getFaveUserImageList()));
			gridview.setAdapter(g.getImageAdapter());
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// ImageGridAdapter tags each cell with its FaveImage, which supplies the id to
					// open.
					FaveImage gi = (FaveImage) v.getTag();
					Log.i("imgfave", "fave id : " + gi.id);
					
					try {
					Intent imageIntent = new Intent(getApplicationContext(), FaveSingleImageActivity.class);
					 imageIntent.putExtra("id", gi.id);
					 startActivity(imageIntent);
					} catch(Exception e) {
						Log.i("imgfave", e.getMessage());
						
					}
				}
				
		});
			// A new listener is made on each call, so toggling the layout restarts its counters at
			// zero.
			gridview.setOnScrollListener(new EndlessScrollListener());
		} else {
			gridview.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
			g.setImageAdapter(new ImageListAdapter(aq.getContext(), R.layout.image_grid, g.getFaveUserImageList()));
			listview.setAdapter(g.getImageAdapter());
			listview.setOnScrollListener(new EndlessScrollListener());
			
		}
		
		if (MyApp.bannerAdsEvent == 0 || MyApp.bannerAdsEvent == 2) {
			moPubView = (MoPubView) findViewById(R.id.adViewMopub);
			Ads.initAds(this, moPubView);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuItem menuItemLayoutView = menu.findItem(R.id.how_to_show);

		if (g.isGrid()) {
			// The title names the mode a tap switches to: in grid mode it offers "List".
			menuItemLayoutView.setTitle("List");
			menuItemLayoutView.setIcon(R.drawable.ic_action_list);
		} else {
			menuItemLayoutView.setTitle("Thumb");
			menuItemLayoutView.setIcon(R.drawable.ic_action_grid);
		}
		
		// The popular and rising entries of the main menu are hidden on this page.
		menu.findItem(R.id.popular).setVisible(false);
		menu.findItem(R.id.rising).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {

		case R.id.how_to_show:
			g.toggleLayout();
			setupLayout();
			supportInvalidateOptionsMenu();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * Requests the next page once the user scrolls near the end. loading starts true, so no
	 * request goes out until the first page has grown the list.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {

		private int visibleThreshold = 7;
		private int currentPage = 0;
		private int previousTotal = 0;
		private boolean loading = true;

		public EndlessScrollListener() {
		}
		
		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}
		
		public void finishLoading() {
			loading = false;
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (loading) {
				if (MyApp.DEBUG){
					Log.i("imgfave","counter: "+ totalItemCount + " - "+ previousTotal);
				}
				// Growth in the item count marks the pending page as arrived. If a page adds
				// nothing new, for example only duplicates, the count doesn't grow and loading
				// stays true, so no further page is requested.
				if (totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
			}
			if (MyApp.DEBUG){
				Log.i("imgfave","loading: " + loading + ", " + (totalItemCount - visibleItemCount) + " - " + (g.isGrid() ? visibleThreshold*2 + firstVisibleItem : visibleThreshold + firstVisibleItem));
			}
			// Fetches when at most the threshold (doubled in grid mode) of items lie below the
			// visible ones. For a list with total 20, visible 8 and first 5: 20 - 8 = 12 <= 7 + 5
			// = 12, so a page is requested.
			if (!loading && (totalItemCount - visibleItemCount) <= (g.isGrid() ? visibleThreshold*2 + firstVisibleItem : visibleThreshold + firstVisibleItem)) {
				if (MyApp.DEBUG){
					Log.i("imgfave", "get user past image");
				}

				// An empty list never requests more. isOnline may show a toast. Offline, loading stays
				// clear, so a later scroll asks again.
				if (totalItemCount > 0 && fh.isOnline()) {
					loading = true;
					fh.getUserItem(false, userId);
				}
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	}
	
}
