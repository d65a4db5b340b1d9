/*
 * Feeds a grid with one ImageView cell per entry of a Drawable array that the caller keeps
 * filling. Count, item and id all come straight from that array and the position, and a recycled
 * cell is reused when one is given.
 */
package net.mellabex.grumpycat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class gvMain_Adapter extends BaseAdapter {

	Context myContext;
	Drawable[] dImages; // MainActivity's own array, so that invalidateViews() shows later loads

	public gvMain_Adapter(Context context, Drawable[] images) {
		myContext = context;
		dImages = images;
	}

	@Override
	public int getCount() {
		return dImages.length;
	}

	@Override
	public Object getItem(int position) {
		return dImages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(myContext).inflate(R.layout.gvmain_adapter, parent, false);
		ImageView imgThumb = (ImageView) convertView.findViewById(R.id.imgThumb);
		// This is set on every call, recycled cell or not, so a reused cell never keeps the image
		// of the position it last showed, and a null entry shows as an empty cell.
		imgThumb.setImageDrawable(dImages[position]);
		return convertView;
	}
}
