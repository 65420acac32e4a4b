/*
 * Handles taps on a list of mirror choices. Position 0 clears the shared MainActivity.mBitmap, and
 * position 1 loads a bundled drawable. Positions 2 to 10 load their drawable only when
 * InAppActivity.mPremiumUpgrade is set; otherwise they open InAppActivity for the premium upgrade.
 * Each accepted choice moves the highlight from the fragment's previousSelectedView to the tapped
 * row, saves the position under "currentMirror" in MainActivity.mSettings, and then calls
 * SService.ResizeWindow(). State is shared only through those static fields and the fragment's
 * field, so the bitmap and the saved position are already updated by the time the resize runs.
 */
package com.selronor.smirror;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AdapterView;

class MirrorItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Used as both width and height when scaling, so every mirror becomes square: a size of 200
     * gives a 200 by 200 bitmap whatever the drawable's own aspect ratio.
     */
    private final int mirrorSize;
    /**
     * Supplies resources for decoding, the context and starter for the upgrade intent, and the
     * previousSelectedView that carries the current highlight from one click to the next.
     */
    final MainActivity.PlaceholderFragmentMirror fragment;

    MirrorItemClickListener(MainActivity.PlaceholderFragmentMirror fm, int size) {
        fragment = fm;
        mirrorSize = size;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A reference comparison, so tapping the row that is already highlighted does nothing: no
        // decode, no preference write and no resize.
        if (fragment.previousSelectedView != view) {
            Bitmap bm;
            // stays true unless the premium upgrade screen was opened instead
            boolean sel = true;
            // A position outside 0 to 10 matches no case, so sel stays true and the selection,
            // saved position and resize still happen with mBitmap left as it was.
            switch (position) {
                case 0:
                    // Position 0 stores null instead of a bitmap and needs no premium check.
                    MainActivity.mBitmap = null;
                    break;
                case 1:
                    bm = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.mirror01);
                    // The last argument turns on filtering while scaling the decoded resource to
                    // mirrorSize on each side.
                    MainActivity.mBitmap = Bitmap.createScaledBitmap(bm, mirrorSize, mirrorSize, true);
                    break;
                case 2:
                    // Mirror02
                    if (InAppActivity.mPremiumUpgrade) {
                        bm = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.mirror02);
                        MainActivity.mBitmap = Bitmap.createScaledBitmap(bm, mirrorSize, mirrorSize, true);
                    } else {
                        // The empty filePath and the "premiumupgrade" purpose extras tell
                        // InAppActivity why it was opened; the same intent is built in every
                        // locked branch below.
                        Intent in = new Intent(fragment.rootView.getContext(), InAppActivity.class);
                        in.putExtra("filePath", "");
                        in.putExtra("purpose", "premiumupgrade");
                        // NEW_TASK lets the start go through even when the context from rootView
                        // is not an activity.
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(in);
                        // Clearing sel keeps the old highlight, bitmap and saved position in
                        // place; nothing here selects this mirror after the upgrade screen
                        // returns.
                        sel = false;
                    }
                    break;
                case 3:
                    // Mirror03
                    if (InAppActivity.mPremiumUpgrade) {
                        bm = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.mirror03);
                        MainActivity.mBitmap = Bitmap.createScaledBitmap(bm, mirrorSize, mirrorSize, true);
                    } else {
                        Intent in = new Intent(fragment.rootView.getContext(), InAppActivity.class);
                        in.putExtra("filePath", "");
                        in.putExtra("purpose", "premiumupgrade");
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(in);
                        sel = false;
                    }
                    break;
                case 4:
                    // Mirror04
                    if (InAppActivity.mPremiumUpgrade) {
                        bm = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.mirror04);
                        MainActivity.mBitmap = Bitmap.createScaledBitmap(bm, mirrorSize, mirrorSize, true);
                    } else {
                        Intent in = new Intent(fragment.rootView.getContext(), InAppActivity.class);
                        in.putExtra("filePath", "");
                        in.putExtra("purpose", "premiumupgrade");
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(in);
                        sel = false;
                    }
                    break;
                case 5:
                    // Mirror05
                    if (InAppActivity.mPremiumUpgrade) {
                        bm = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.mirror05);
                        MainActivity.mBitmap = Bitmap.createScaledBitmap(bm, mirrorSize, mirrorSize, true);
                    } else {
                        Intent in = new Intent(fragment.rootView.getContext(), InAppActivity.class);
                        in.putExtra("filePath", "");
                        in.putExtra("purpose", "premiumupgrade");
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(in);
                        sel = false;
                    }
                    break;
                case 6:
                    // Mirror06
                    if (InAppActivity.mPremiumUpgrade) {
                        bm = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.mirror06);
                        MainActivity.mBitmap = Bitmap.createScaledBitmap(bm, mirrorSize, mirrorSize, true);
                    } else {
                        Intent in = new Intent(fragment.rootView.getContext(), InAppActivity.class);
                        in.putExtra("filePath", "");
                        in.putExtra("purpose", "premiumupgrade");
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(in);
                        sel = false;
                    }
                    break;
                case 7:
                    // Mirror07
                    if (InAppActivity.mPremiumUpgrade) {
                        bm = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.mirror07);
                        MainActivity.mBitmap = Bitmap.createScaledBitmap(bm, mirrorSize, mirrorSize, true);
                    } else {
                        Intent in = new Intent(fragment.rootView.getContext(), InAppActivity.class);
                        in.putExtra("filePath", "");
                        in.putExtra("purpose", "premiumupgrade");
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(in);
                        sel = false;
                    }
                    break;
                case 8:
                    // Mirror08
                    if (InAppActivity.mPremiumUpgrade) {
                        bm = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.mirror08);
                        MainActivity.mBitmap = Bitmap.createScaledBitmap(bm, mirrorSize, mirrorSize, true);
                    } else {
                        Intent in = new Intent(fragment.rootView.getContext(), InAppActivity.class);
                        in.putExtra("filePath", "");
                        in.putExtra("purpose", "premiumupgrade");
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(in);
                        sel = false;
                    }
                    break;
                case 9:
                    // Mirror09
                    if (InAppActivity.mPremiumUpgrade) {
                        bm = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.mirror09);
                        MainActivity.mBitmap = Bitmap.createScaledBitmap(bm, mirrorSize, mirrorSize, true);
                    } else {
                        Intent in = new Intent(fragment.rootView.getContext(), InAppActivity.class);
                        in.putExtra("filePath", "");
                        in.putExtra("purpose", "premiumupgrade");
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(in);
                        sel = false;
                    }
                    break;
                case 10:
                    // Mirror10
                    if (InAppActivity.mPremiumUpgrade) {
                        bm = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.mirror10);
                        MainActivity.mBitmap = Bitmap.createScaledBitmap(bm, mirrorSize, mirrorSize, true);
                    } else {
                        Intent in = new Intent(fragment.rootView.getContext(), InAppActivity.class);
                        in.putExtra("filePath", "");
                        in.putExtra("purpose", "premiumupgrade");
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        fragment.startActivity(in);
                        sel = false;
                    }
                    break;
            }
            // Only reached for a choice that actually changed mBitmap or cleared it, so a locked
            // mirror is never saved as current.
            if (sel) {
                // Null on the first selection, when no row has been highlighted yet.
                if (fragment.previousSelectedView != null)
                    fragment.previousSelectedView.setSelected(false);
                view.setSelected(true);
                // Remembering the view lets the next tap clear its highlight and lets the check
                // above skip repeat taps.
                fragment.previousSelectedView = view;
                SharedPreferences.Editor e = MainActivity.mSettings.edit();
                e.putInt("currentMirror", position);
                // commit writes synchronously, so the new position is stored before the window is
                // resized.
                e.commit();
                // Runs last so it sees both the new mBitmap and the saved position.
                SService.ResizeWindow();
            }
        }
    }


}
