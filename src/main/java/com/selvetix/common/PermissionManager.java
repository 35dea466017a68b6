/*
 * Checks a runtime permission and, when it is missing, shows a toast and requests it through the
 * given Fragment or AppCompatActivity. It returns true when the permission is held or the API
 * level is below 23. A false result means a request has just been issued.
 */
package com.selvetix.common;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class PermissionManager {
	public static boolean needStoragePermissionGranted(
			Object parentActivityOrFragment, String permission, int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (parentActivityOrFragment instanceof Fragment) {
				Fragment fragment = (Fragment) parentActivityOrFragment;
				if (ActivityCompat.checkSelfPermission(fragment.getActivity(),
						permission) != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(fragment.getActivity(), "Need Permission",
							Toast.LENGTH_SHORT).show();
					// Requesting through the fragment sends the result to that fragment's callback
					// rather than the activity's.
					fragment.requestPermissions(new String[] { permission },
							requestCode);
					return false;
				}
			} else {
				// Any argument that is not a support Fragment is cast to AppCompatActivity, so
				// other types throw ClassCastException.
				AppCompatActivity activity = (AppCompatActivity) parentActivityOrFragment;
				if (ActivityCompat.checkSelfPermission(activity,
						permission) != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(activity, "Need Permission",
							Toast.LENGTH_SHORT).show();
					ActivityCompat.requestPermissions(activity,
							new String[] { permission }, requestCode);
					return false;
				}
			}
		}
		return true;
	}
}
