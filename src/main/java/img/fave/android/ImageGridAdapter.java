/*
 * Binds FaveImage items to grid cells, reading the caller's list directly so items MyApp adds
 * appear after notifyDataSetChanged. Each cell is tagged with its item and shows a play button for
 * animated ones.
 */
package img.fave.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import java.util.List;

public class ImageGridAdapter extends ArrayAdapter<FaveImage> {
	private final Context context;
	private final List<FaveImage> values;
	private AQuery listAq;
	private MyApp g;
	
	public ImageGridAdapter(Context context, int textViewResourceId, List<FaveImage> values) {
		super(context, textViewResourceId, values);
		this.context = context;
		this.values = values;
		listAq = new AQuery(context);
		g = (MyApp) context.getApplicationContext();
	}
	
	@Override
	public int getCount() {
		return values.size();
	}
	
	@Override
	public FaveImage getItem(int index) {
		return values.get(index);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// The resource id given to the constructor is not used here; each cell always inflates
			// image_grid.
			rowView = inflater.inflate(R.layout.image_grid, null);
		}
		
		// recycle rebinds the shared AQuery to this cell, so the id lookups below search it.
		AQuery aq = listAq.recycle(rowView);
		
		final FaveImage gi = values.get(position);
		// FaveUserImageActivity's grid click handler reads this tag to get the item's id.
		rowView.setTag(gi);

		ImageView ivb = (ImageView) rowView.findViewById(R.id.video_play_button);

		if (gi.animated.equals("1")) {
			ivb.setVisibility(View.VISIBLE);
		} else {
			ivb.setVisibility(View.GONE);
		}

		Bitmap preset = aq.getCachedImage(gi.image_path_thumb);
		// Memory and file caching are on, the cached thumbnail shows until the full image arrives,
		// and ratio 1f makes the image's height equal its width.
		aq.id(R.id.image).image(gi.image_path, true, true, 0, 200, preset, 0, 1f);

		return rowView;
	}

	private void imageClick(View v) {
		Log.i("imgfave", "wewew");
	}

}
