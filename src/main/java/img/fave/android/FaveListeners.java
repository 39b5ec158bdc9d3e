/*
 * Called by FaveHelper after a page is parsed, with the reply's item count.
 */
package img.fave.android;

public interface FaveListeners {
    public void onImagesLoaded(int itemCount);
}
