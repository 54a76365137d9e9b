package se.lanvaza.idrottsrabatten.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * Keeps an Activity for the permission calls and the dialog, and a Context for starting
 * cancelActivityClass.
 */
public class PermissionClass {

    public static final String TAG = "MainActivity";

    private static final int REQUEST_MULTIPLE_PERMISSIONS_CODE = 6;

    private static final String REQUEST_EXTERNAL_WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String REQUEST_EXTERNAL_READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String REQUEST_LOCATION_FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String REQUEST_LOCATION_COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private Activity activity;
    private Context context;
    private Class cancelActivityClass;

    public PermissionClass(Context context, Activity mActivity, Class cancelActivityClass) {
        this.activity = mActivity;
        this.context = context;
        this.cancelActivityClass = cancelActivityClass;
    }

    /**
     * Checks fine location, coarse location and external write; if any one is missing, all three
     * are requested.
     */
    public void checkMultiplePermissions(){
            // Check if we have the location and storage permissions
            int fineLocationPermission = ActivityCompat.checkSelfPermission(activity, REQUEST_LOCATION_FINE);
            int coarseLocationPermission = ActivityCompat.checkSelfPermission(activity, REQUEST_LOCATION_COARSE);

            if (fineLocationPermission != PackageManager.PERMISSION_GRANTED ||
                    coarseLocationPermission != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(activity, REQUEST_EXTERNAL_WRITE) != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                requestMultiplePermissions();
            }
    }

    private void requestMultiplePermissions(){
        // The rationale dialog appears if the system asks for one on any of the three permissions;
        // otherwise the request goes out directly. Either way, the result arrives in the
        // activity's onRequestPermissionsResult with request code 6.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, REQUEST_LOCATION_FINE)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, REQUEST_LOCATION_COARSE)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity, REQUEST_EXTERNAL_WRITE)) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {

                @Override

                public void onClick(DialogInterface dialog, int which)

                {

                    switch (which)

                    {

                        case DialogInterface.BUTTON_POSITIVE:

                            // The permission order here differs from the direct request below, so
                            // result arrays must be read by permission name, not by index.
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{REQUEST_LOCATION_FINE, REQUEST_LOCATION_COARSE, REQUEST_EXTERNAL_WRITE},
                                    REQUEST_MULTIPLE_PERMISSIONS_CODE);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel opens cancelActivityClass. FLAG_ACTIVITY_NEW_TASK lets
                            // startActivity work even when context isn't an Activity, and the
                            // current activity is left running.
                            Intent intent = new Intent(context, cancelActivityClass).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            break;

                    }

                }

            };

            // The dialog is built on the activity, because it needs an activity window.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(Constants.APP_NAME);

            builder.setMessage("Behörigheter krävs!");

            builder.setPositiveButton("OK", dialogClickListener);

            builder.setNegativeButton("Annullera", dialogClickListener);

            builder.show();

        } else {
            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(activity,
                    new String[]{REQUEST_LOCATION_COARSE, REQUEST_LOCATION_FINE, REQUEST_EXTERNAL_WRITE},
                    REQUEST_MULTIPLE_PERMISSIONS_CODE);

        }
    }

}
