/*
 * Binds one row per FaveImage from the adapter's backing list, inflating a row only when none is
 * recycled. The click handler is attached once per new row and reads the image from the row's tag,
 * which every getView call rewrites for the current position. Each bind then sets the play overlay
 * and starts the full image load, with a cached thumbnail as placeholder.
 */
package img.fave.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;

import java.util.List;

/**
 * One image a row at full width, keeping its ratio. The list registers no item click, so each row
 * opens its image itself.
 */
public class ImageListAdapter extends ArrayAdapter<FaveImage> {
	private AQuery listAq;

	public ImageListAdapter(Context context, int textViewResourceId, List<FaveImage> values) {
		super(context, textViewResourceId, values);
		listAq = new AQuery(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			rowView = inflater.inflate(R.layout.image_list, null);
			// The listener reads the tag only at click time, so a recycled row opens whichever
			// image was last bound to it.
			rowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent imageIntent = new Intent(getContext(), FaveSingleImageActivity.class);
					imageIntent.putExtra("id", ((FaveImage) v.getTag()).id);
					getContext().startActivity(imageIntent);
				}
			});
		}

		AQuery aq = listAq.recycle(rowView);

		FaveImage gi = getItem(position);
		// Must run on every call, recycled rows included, or the click handler above would open a
		// stale image.
		rowView.setTag(gi);

		// animated is compared with the string "1"; any other value, "0" included, hides the
		// overlay.
		aq.id(R.id.video_play_button).visibility(gi.animated.equals("1") ? View.VISIBLE : View.GONE);

		// When the thumbnail is already in the cache it is shown while image_path loads.
		Bitmap preset = aq.getCachedImage(gi.image_path_thumb);
		aq.id(R.id.image).image(gi.image_path, true, true, 0, 0, preset, 0, AQuery.RATIO_PRESERVE);

		return rowView;
	}
}
