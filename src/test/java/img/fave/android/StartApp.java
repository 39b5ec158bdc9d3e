/*
 * Walks the launch path once with the app's real settings rather than a free port. Each intent a
 * screen starts is turned into the next activity, until either an update dialog appears or the
 * feed's adapter has rows. The server is stopped in finally, whatever happens on the way.
 */
package img.fave.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import api.ApiServer;

/**
 * The start, not part of the suite: brings up the API stand-in on the port that the app's settings
 * name, launches the manifest's launcher activity with the app's own settings, follows the screens
 * it opens until the feed shows its first page, and prints what each shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	static Activity launch(Intent intent) throws ClassNotFoundException {
		// The class named in the intent's component is loaded by reflection, so any activity can
		// be built this way; setup brings it to resumed.
		Activity screen = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		return screen;
	}

	@Test
	public void start() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		ApiServer server = new ApiServer("stubs/api/data.txt");
		// The port comes from the apiUrl that MyApp.onCreate read from resources. No free port is
		// picked, so that port must be unused.
		server.start(Uri.parse(app.apiUrl).getPort());
		try {
			Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			// Splash either starts the next screen or shows the update dialog, and either one ends
			// the wait.
			ApiTestBase.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
					|| ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			if (update != null) {
				System.out.println("  update dialog: " + shadowOf(update).getMessage() + " ["
						+ update.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
				return;
			}
			launch(shadowOf(splash).getNextStartedActivity());
			// Counts the adapter MyApp holds, which the feed registers in setupLayout.
			ApiTestBase.waitFor(() -> app.getImageAdapter().getCount() > 0);
			for (int i = 0; i < app.getImageAdapter().getCount(); i++) {
				FaveImage fi = app.getImageAdapter().getItem(i);
				// An animated value of "1" adds the GIF mark to the line.
				System.out.println("  image " + fi.id + " by " + fi.user_name + ", " + fi.fave_count + " faves"
						+ (fi.animated.equals("1") ? ", GIF" : ""));
			}
		} finally {
			server.stop();
		}
	}
}
