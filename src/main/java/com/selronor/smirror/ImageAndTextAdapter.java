/*
 * Adapts an array of labels to a spinner-style list, pairing each label with an icon taken either
 * from a resource array or from an installed application. Both constructors pass the same label
 * array to ArrayAdapter and keep it for getCount and getItem. The collapsed view shows only the
 * label with its icon cleared. Each dropdown row also shows the icon chosen by whichever
 * constructor built the adapter.
 */
package com.selronor.smirror;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageAndTextAdapter extends ArrayAdapter<String> {
	private LayoutInflater mInflater;
	private String[] mStrings;
	private TypedArray mIcons;
	private String[] mPackageName;
	private int mViewResourceId;
	private Context mContext;
	
	/**
	 * Icon mode: row i shows drawable i of the typed array, so it needs at least as many entries
	 * as there are labels.
	 */
	public ImageAndTextAdapter(Context ctx, int viewResourceId,
			String[] strings, TypedArray icons) {
		super(ctx, viewResourceId, strings);
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStrings = strings;
		mIcons = icons;
		mViewResourceId = viewResourceId;
		
	}
	
	/**
	 * Package mode: packName[i] names the app whose icon is drawn beside label i, and the context
	 * is kept to reach the package manager.
	 */
	public ImageAndTextAdapter(Context ctx, int viewResourceId,
			String[] strings, String[] packName) {
		super(ctx, viewResourceId, strings);
		
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mStrings = strings;
		mIcons = null;
		mPackageName = packName;
		mViewResourceId = viewResourceId;
		mContext = ctx;

	}


	public int getCount() {
		return mStrings.length;
	}

	public String getItem(int position) {
		return mStrings[position];
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new row from the given layout on each call and fills its icon and text by
	 * position.
	 */
	private View _getDropdownView(int position, View convertView,
			ViewGroup parent) {

		View view = mInflater.inflate(mViewResourceId, null);
		if (mIcons != null) {
			ImageView iv = (ImageView) view.findViewById(R.id.option_icon);
			iv.setImageDrawable(mIcons.getDrawable(position));
		} else {
			ImageView iv = (ImageView) view.findViewById(R.id.option_icon);
			Drawable icon;
			try {
				icon = mContext.getPackageManager().getApplicationIcon(
						mPackageName[position]);
				iv.setImageDrawable(icon);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}
		TextView tv = (TextView) view.findViewById(R.id.option_text);
		tv.setText(mStrings[position]);

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		View view = mInflater.inflate(mViewResourceId, null);
		ImageView iv = (ImageView) view.findViewById(R.id.option_icon);
		// Clearing the drawable keeps the collapsed selection text-only.
		iv.setImageDrawable(null);
		TextView tv = (TextView) view.findViewById(R.id.option_text);
		tv.setText(mStrings[position]);

		return view;

	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return _getDropdownView(position, convertView, parent);
	}
}
