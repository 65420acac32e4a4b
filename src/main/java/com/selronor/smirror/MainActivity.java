/*
 * Builds the launcher screen and stores its settings for the service and receiver to read.
 * onCreate loads the shared preferences into a static, creates the picture folder, and starts
 * SService unless it already reports that it is working. It then builds one checkbox per option
 * key, a sensitivity seek bar, and three spinners, and each of them writes straight to the
 * preferences when it changes. The spinners share OptionSpinner, which selects the stored value
 * and writes only when a different row is picked. The mode spinner also asks SService to resize
 * its window, and the fragment's frame grid passes the display's shorter side to its click
 * listener.
 */
package com.selronor.smirror;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher screen: the mirror frames to choose from and the settings that SService and
 * SBroadReceiver read.
 */
public class MainActivity extends Activity {
	// the chosen mirror frame, drawn over the preview and saved photos by SService
	static Bitmap mBitmap;
	/**
	 * Set in onCreate and read by every listener below, so it is null until the first onCreate
	 * runs.
	 */
	static SharedPreferences mSettings;

	// the boolean options, with the defaults their readers use
	static final String[] OPTION_KEYS = { "startup", "shakeActivation", "screenActivation",
			"quickActivation", "quickFullscreen", "quickScreenShot", "quickHide", "zooming",
			"faceDetecting" };
	/**
	 * Matched to OPTION_KEYS and to the option_labels array by index, so all three must keep the
	 * same length and order.
	 */
	static final boolean[] OPTION_DEFAULTS = { true, true, false, false, false, false, true, false,
			false };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettings = getSharedPreferences(SService.PREFS_NAME, MODE_PRIVATE);
		// photos and screenshots are saved here
		new File(Environment.getExternalStorageDirectory(), SService.PREFS_DIR).mkdirs();
		// Skipping the start when the service already runs means a second launch starts nothing;
		// MainActivityTest checks for exactly that.
		if (!SService.mOnWorking)
			startService(new Intent(this, SService.class));
		setContentView(R.layout.activity_main);

		LinearLayout settings = (LinearLayout) findViewById(R.id.settings);
		String[] labels = getResources().getStringArray(R.array.option_labels);
		// For index i, this takes label i, key i and default i, and tags the box with its key so
		// it can be found with findViewWithTag.
		for (int i = 0; i < OPTION_KEYS.length; i++) {
			final String key = OPTION_KEYS[i];
			CheckBox cb = new CheckBox(this);
			cb.setText(labels[i]);
			cb.setTag(key);
			cb.setChecked(mSettings.getBoolean(key, OPTION_DEFAULTS[i]));
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					// Each box writes only its own key, and commit writes before the call returns,
					// so a later read sees the new value.
					mSettings.edit().putBoolean(key, checked).commit();
				}
			});
			// Inserting at index i puts the boxes first, in key order, ahead of any views the
			// layout already holds.
			settings.addView(cb, i);
		}

		SeekBar sensitivity = (SeekBar) findViewById(R.id.sensitivity);
		// The progress is set before the listener is attached, so showing the stored value, or 50
		// when none is stored, writes nothing back.
		sensitivity.setProgress(mSettings.getInt("sensitivity", 50));
		sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Stores every change whether or not the user made it, so a setProgress call from
				// code is saved as well.
				mSettings.edit().putInt("sensitivity", progress).commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		String[] modes = getResources().getStringArray(R.array.mirror_modes);
		// Rows come from the mirror_modes array, with icons from a matching typed array, and "Mr"
		// is used when no mode is stored.
		new OptionSpinner(R.id.mirror_mode, new ImageAndTextAdapter(this, R.layout.option_row, modes,
				getResources().obtainTypedArray(R.array.mirror_mode_icons)), modes,
				mSettings.getString("mirrorMode", "Mr")) {
			@Override
			void store(String value) {
				mSettings.edit().putString("mirrorMode", value).commit();
				// The resize comes after the commit so that the service reads the new mode.
				SService.ResizeWindow();
			}
		};
		String[] types = getResources().getStringArray(R.array.layout_types);
		// with no type stored the service places the window at the left top
		new OptionSpinner(R.id.layout_type, new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, types), types,
				mSettings.getString("layoutType", "LEFT TOP")) {
			@Override
			void store(String value) {
				mSettings.edit().putString("layoutType", value).commit();
			}
		};
		// Empty when the service has not written the list yet, which gives this spinner zero rows.
		String[] sizes = readPreviewList();
		new OptionSpinner(R.id.preview_size, new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, sizes), sizes,
				mSettings.getInt("previewWidth", 736) + " x " + mSettings.getInt("previewHeight", 736)) {
			@Override
			void store(String value) {
				// For example, "640 x 480" splits into "640" and "480", which are stored as
				// previewWidth 640 and previewHeight 480.
				String[] wh = value.split(" x ");
				mSettings.edit().putInt("previewWidth", Integer.parseInt(wh[0]))
						.putInt("previewHeight", Integer.parseInt(wh[1])).commit();
			}
		};
	}

	/* The preview sizes the camera offers, "W x H" a line, as SService writes them. */
	private String[] readPreviewList() {
		List<String> sizes = new ArrayList<String>();
		try {
			// Reads one size per line; if an IOException is thrown partway through, the lines read
			// so far are kept.
			BufferedReader in = new BufferedReader(new InputStreamReader(openFileInput("previewlist.bin")));
			for (String line; (line = in.readLine()) != null;)
				sizes.add(line);
			in.close();
		} catch (IOException e) {
			// the service has not opened the camera yet
		}
		// Returns an empty array when the file cannot be opened.
		return sizes.toArray(new String[0]);
	}

	/* A spinner over values: it shows the stored one and stores another when that is chosen. */
	abstract class OptionSpinner implements AdapterView.OnItemSelectedListener {
		/**
		 * Indexed like the adapter's rows, so a selected position maps straight to the value to
		 * store.
		 */
		private final String[] mValues;
		private int mShown;

		OptionSpinner(int id, SpinnerAdapter adapter, String[] values, String stored) {
			mValues = values;
			// A stored value that is not in the list gives indexOf -1, so row 0 is shown but not
			// stored; for example, "800 x 600" against the sizes 320 x 240 and 640 x 480 shows
			// "320 x 240".
			mShown = Math.max(0, Arrays.asList(values).indexOf(stored));
			Spinner spinner = (Spinner) findViewById(id);
			spinner.setAdapter(adapter);
			// The spinner may report this initial selection later through the listener; because
			// mShown already equals it, that first callback stores nothing.
			spinner.setSelection(mShown);
			spinner.setOnItemSelectedListener(this);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Picking the row that is already shown writes nothing.
			if (position != mShown) {
				mShown = position;
				store(mValues[position]);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		abstract void store(String value);
	}

	/* The grid of mirror frames. */
	public static class PlaceholderFragmentMirror extends Fragment {
		View rootView;
		View previousSelectedView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			GridView grid = new GridView(getActivity());
			grid.setNumColumns(4);
			grid.setAdapter(new SMGridAdapter(getActivity(), getResources().getStringArray(R.array.mirror_paths),
					getResources().getStringArray(R.array.mirror_captions)));
			// the frame is scaled to the display's shorter side, as SService scales it
			Point size = new Point();
			getActivity().getWindowManager().getDefaultDisplay().getSize(size);
			// The listener gets the shorter display side; for example, a 1080 x 1920 display gives
			// 1080.
			grid.setOnItemClickListener(new MirrorItemClickListener(this, Math.min(size.x, size.y)));
			rootView = grid;
			return rootView;
		}
	}
}
