/*
 * Fills a grid with one cell per entry of the path array, each showing the matching comment text
 * and an image chosen from the path string. The value "empty" selects the launcher icon, and
 * "inner01" through "inner10" select bundled mirror drawables. Any other path leaves the layout's
 * own image.
 */
package com.selronor.smirror;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SMGridAdapter extends BaseAdapter {
    public static final String PREFS_DIR = "Cubesugar";

	/**
	 * Returns whether the package manager knows the package, treating NameNotFoundException as not
	 * installed.
	 */
	private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
	    try {
	    	packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	    	
	        return false;
	    }
	}
	

    String[] path;
    Context context;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater=null;
    /**
     * Parallel to path: comment[i] labels cell i, so it needs at least as many entries as path,
     * which sets the count.
     */
    String[] comment;
     
    public SMGridAdapter(Context c, String[] _path, String[] _comments) {
    	path = _path;
        context = c;
        comment = _comments;
         
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    @Override
    public int getCount() {
        return path.length;
    }
 
    @Override
    public Object getItem(int position) {
        // Returns the position itself as the item rather than the path or the comment.
        return position;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    public class Holder {
        TextView tv;
        ImageView img;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new Holder and a freshly inflated view are made on every call, and the holder is not
        // stored on the view.
        Holder holder = new Holder();

        View rowView;

        rowView = inflater.inflate(R.layout.grid, null);

        holder.tv = (TextView) rowView.findViewById(R.id.textView1);
        holder.img = (ImageView) rowView.findViewById(R.id.imageView1);

        holder.tv.setText(comment[position]);

        if (path[position].equals("empty")) {
            holder.img.setImageResource(R.drawable.ic_launcher);
        } else if (path[position].startsWith("inner")) {

            // Names starting with "inner" that match no case, such as "inner11", keep the default
            // image.
            switch(path[position]){
			case "inner01":
				holder.img.setImageResource(R.drawable.mirror01);
				break;
			case "inner02":
				holder.img.setImageResource(R.drawable.mirror02);
				break;
			case "inner03":
				holder.img.setImageResource(R.drawable.mirror03);
				break;
			case "inner04":
				holder.img.setImageResource(R.drawable.mirror04);
				break;
			case "inner05":
				holder.img.setImageResource(R.drawable.mirror05);
				break;
			case "inner06":
				holder.img.setImageResource(R.drawable.mirror06);
				break;
			case "inner07":
				holder.img.setImageResource(R.drawable.mirror07);
				break;
			case "inner08":
				holder.img.setImageResource(R.drawable.mirror08);
				break;
			case "inner09":
				holder.img.setImageResource(R.drawable.mirror09);
				break;
			case "inner10":
				holder.img.setImageResource(R.drawable.mirror10);
				break;
		}
            
            
        }
        return rowView;
    }

}
