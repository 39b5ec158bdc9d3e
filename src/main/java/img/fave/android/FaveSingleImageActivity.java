/*
 * Shows one image item, found in MyApp by the id extra, with share and save buttons, a fave
 * counter and a link to the poster's page. setupLayout builds the screen: an animated item becomes
 * an HTML page in a WebView with the GIF over its thumbnail, and any other item goes into an
 * ImageView. When MyApp.videoAds is on, a MoPub interstitial is loaded. With pre-roll, the content
 * waits until the ad is dismissed or fails. Without pre-roll, a ready ad is shown when leaving
 * through back or home.
 */
package img.fave.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import img.fave.android.util.Ads;

import java.io.File;

public class FaveSingleImageActivity extends SherlockActivity implements MoPubInterstitial.InterstitialAdListener {

	private AQuery aq;
	private FaveImage fi;
	private MyApp g;
	private MoPubView moPubView;
	private MoPubInterstitial mMoPubInterstitial;
	protected ProgressDialog progressBar;

	/**
	 * Ad views and the loading dialog are released here so they don't outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		if (progressBar != null) {
			progressBar.dismiss();
		}
		if (moPubView != null) {
			moPubView.destroy();
			moPubView = null;
		}

		if (mMoPubInterstitial != null) {
			mMoPubInterstitial.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		aq = new AQuery(this);
		aq.hardwareAccelerated11();
		g = (MyApp) this.getApplication();

		// Without extras no layout is set and no ad is loaded, so the screen stays empty.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String id = extras.getString("id");
			fi = g.getFaveById(id);
			
			// setupLayout dismisses this dialog, so with pre-roll it stays up until the
			// interstitial is dismissed or fails.
			showProgress();
			
			if (!MyApp.videoAdsPreRoll) {
				setupLayout();
			}
			
			// display ad
			if (MyApp.videoAds) {
				// An error creating or loading the interstitial shows no ad; with pre-roll, the content
				// is then built at once.
				try {
					mMoPubInterstitial = new MoPubInterstitial(this, MyApp.FULL_UNIT_ID);
					mMoPubInterstitial.setInterstitialAdListener(this);
					mMoPubInterstitial.load();
				} catch(Exception e) {
					if (MyApp.videoAdsPreRoll) {
						setupLayout();
					}
				}
			}
		}
	}
	
	public void showProgress() {
		progressBar = new ProgressDialog(this);
		progressBar.setCancelable(true);
		progressBar.setMessage("Loading content ...");
		progressBar.show();
	}
	
	private void setupLayout() {
		if (progressBar != null) {
			progressBar.dismiss();
		}
		
		// Only the exact string "1" counts as animated; any other value takes the ImageView path.
		if (fi.animated.equals("1")) {
			setContentView(R.layout.activity_single_web);
			WebView wv;
			
			wv = (WebView) findViewById(R.id.web);
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings().setUseWideViewPort(true);
			wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

			String gifUrl;
			try {
				// When the GIF isn't cached, getCachedFile gives null and toString throws, so the
				// catch falls back to the remote URL.
				gifUrl = "file://" + aq.getCachedFile(fi.image_path_animated).toString();
			} catch (Exception e) {
				gifUrl = fi.image_path_animated;
			}

			// The thumb shows behind the GIF, from the cache when it is there, else from its URL.
			File thumb = aq.getCachedFile(fi.image_path_thumb);
			String imgSrcHtml = "<html><head></head><body style=\"background: #ffffff url('" + (thumb != null ? "file://" + thumb : fi.image_path_thumb) + "') no-repeat 0 0;\"><img style='width:100%' src='" + gifUrl + "' /></body></html>";
			
			wv.loadDataWithBaseURL(null, imgSrcHtml, "text/html", "utf-8", null);
			
			EasyTracker.getTracker().sendView("Single Image GIF");
			
		} else {
			setContentView(R.layout.activity_single);
			

			Bitmap preset = aq.getCachedImage(fi.image_path_thumb);
			// The cached thumbnail shows while the full image loads, at the image's own aspect ratio.
			aq.id(R.id.image).image(fi.image_path, true, true, 0, 0, preset, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);
			
			EasyTracker.getTracker().sendView("Single Image");
		}
		
		// share button
		Button btn = (Button) findViewById(R.id.share);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String url = fi.image_path;
				// makeSharedFile builds a file from AQuery's cached copy of the image under the
				// given name; when it returns null the click does nothing.
				File file = aq.makeSharedFile(url, "imgfave.png");
				
				if (file != null) {
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("image/jpeg");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					// The result for request code 12 reaches onActivityResult, which ignores it.
					startActivityForResult(Intent.createChooser(intent, "Share via:"), 12);
				}
			}
		});
		
		// save button
		Button btnSave = (Button) findViewById(R.id.save);
		// findViewById gives null when the current layout has no save button, and then no handler
		// is wired.
		if (btnSave != null) {
			btnSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url = fi.image_path;
					File file = aq.makeSharedFile(url, "imgfave_" + fi.id + ".png");
					
					if (file != null) {
						// The media-scanner broadcast lets the gallery index the new file.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(file);
						mediaScanIntent.setData(contentUri);
						sendBroadcast(mediaScanIntent);
						
						Toast.makeText(getApplicationContext(), "Image saved to gallery", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		
		// fave counter and owner name
		if (g.getActivity() == 1) {
			aq.id(R.id.username).gone();
			aq.id(R.id.faveCounter).text(fi.fave_count + " faves");
		} else {
			aq.id(R.id.faveCounter).text(" - " + fi.fave_count + " faves");
			
			TextView txt = (TextView) findViewById(R.id.username);
			txt.setText(fi.user_name);
			txt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent imageIntent = new Intent(aq.getContext(), FaveUserImageActivity.class);
						imageIntent.putExtra("user_id", fi.user_id);
						startActivity(imageIntent);
					} catch (Exception e) {
						Log.i("imgfave", e.getMessage());
					}
				}
			});
		}
		
		// Values 1 and 2 show a banner here; FaveUserImageActivity uses 0 and 2, so 2 shows it on
		// both screens.
		if (MyApp.bannerAdsEvent == 1 || MyApp.bannerAdsEvent == 2) {
			moPubView = (MoPubView) findViewById(R.id.adViewMopub);
			Ads.initAds(this, moPubView);
		}
			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.single, menu);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Only a ready ad without pre-roll is shown; the back navigation happens in every case.
		if (mMoPubInterstitial != null && mMoPubInterstitial.isReady() && !MyApp.videoAdsPreRoll) {
			Boolean showVideo = false;
			// videoAdsEvent 0 or 2 shows the ad for any item, and 1 only for animated ones: with 1
			// and animated "0", no ad is shown.
			if (fi.animated.equals("1") && MyApp.videoAdsEvent == 1) {
				showVideo = true;
			}
			if (MyApp.videoAdsEvent == 0 || MyApp.videoAdsEvent == 2) {
				showVideo = true;
			}
			
			if (showVideo) {
				mMoPubInterstitial.show();
			}
			super.onBackPressed();
		} else {
			super.onBackPressed();			
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Unlike back, home shows a ready ad whatever videoAdsEvent is.
			if (mMoPubInterstitial != null && mMoPubInterstitial.isReady() && !MyApp.videoAdsPreRoll) {
				mMoPubInterstitial.show();
			}
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		// With pre-roll the ad shows as soon as it loads; otherwise it waits for back or home.
		if (mMoPubInterstitial != null && mMoPubInterstitial.isReady()) {
			if (MyApp.videoAdsPreRoll) {
				mMoPubInterstitial.show();
			}
		}
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		// A failed ad must still build the content, or pre-roll would leave only the progress
		// dialog.
		if (MyApp.videoAdsPreRoll) {
			setupLayout();
		}
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
				
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) { }


	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		// With pre-roll, this is where the content is first built after a shown ad.
		if (MyApp.videoAdsPreRoll) {
			setupLayout();
		}
	}
	
}
