/*
 * Holds one public string constant, VIDEO_ZONE_ID, for other code.
 */
package img.fave.android.util;

public class DeveloperKey {
	public static final String VIDEO_ZONE_ID = "YOUR_VIDEO_ZONE_ID";
}
