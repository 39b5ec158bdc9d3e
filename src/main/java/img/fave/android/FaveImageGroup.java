/*
 * Keeps image items in insertion order; get throws IndexOutOfBoundsException for an index outside
 * 0 to size() - 1.
 */
package img.fave.android;

import java.util.ArrayList;
import java.util.List;

public class FaveImageGroup {
	private List<FaveImage> items = new ArrayList<FaveImage>();
	
	public void add(FaveImage item) {
        items.add(item);
    }
    
    public FaveImage get(int index) {
        return items.get(index);
    }
    
    public int size() {
        return items.size();
    }
}
