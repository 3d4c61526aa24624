package com.melnetor.m7840600a4;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<Song> objects;
	public ImageLoader imageLoader;

	/**
	 * Keeps the caller's list by reference, so changes to it appear only after
	 * notifyDataSetChanged.
	 */
	SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
		ctx = context;
		objects = songs;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 imageLoader = new ImageLoader();
		 imageLoader.clearCache();
	}

	// number of elements in the list
	@Override
	public int getCount() {
		return objects.size();
	}

	// element with a certain position from the list
	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	// id of the element from the list
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when songs are inserted or removed.
		return position;
	}

	// creates list item
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// check view
		View view = convertView;
		// A recycled row is refilled below rather than inflated again.
		if (view == null) {
			// attachToRoot is false because the list view adds the returned row itself.
			view = lInflater.inflate(R.layout.song_item, parent, false);
		}

		if (position < getCount()) {
			Song s = getSong(position);
			if (s != null) {
				((TextView) view.findViewById(R.id.songTitle)).setText(s.title);
				((TextView) view.findViewById(R.id.songArtist)).setText(s.artist);
				((TextView) view.findViewById(R.id.songTime)).setText(s.time);
				imageLoader.DisplayImage(s.imageUrl, (ImageView) view.findViewById(R.id.songImage), R.drawable.avatar);
			}
		}
		return view;
	}

	// song with a certain position from the list
	Song getSong(int position) {
		return ((Song) getItem(position));
	}

}
