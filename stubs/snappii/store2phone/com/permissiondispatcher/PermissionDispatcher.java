// Stand-in for the permission dispatcher library: asks through a headless support fragment of the activity.
package snappii.store2phone.com.permissiondispatcher;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import rx.Observable;
import rx.subjects.PublishSubject;

public class PermissionDispatcher {

    private static final String TAG = "PermissionDispatcher";

    private final FragmentActivity activity;

    private PermissionDispatcher(Activity activity) {
        this.activity = (FragmentActivity) activity;
    }

    public static PermissionDispatcher getInstance(Activity activity) {
        return new PermissionDispatcher(activity);
    }

    /** Emits once whether every permission was granted. */
    public Observable<Boolean> request(String... permissions) {
        FragmentManager fm = activity.getSupportFragmentManager();
        RequestFragment fragment = (RequestFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            fm.beginTransaction().add(fragment, TAG).commitNow();
        }
        PublishSubject<Boolean> result = PublishSubject.create();
        fragment.result = result;
        fragment.requestPermissions(permissions, 1);
        return result;
    }

    public static class RequestFragment extends Fragment {
        PublishSubject<Boolean> result;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int grant : grantResults) {
                granted &= grant == PackageManager.PERMISSION_GRANTED;
            }
            if (result != null) {
                result.onNext(granted);
                result.onCompleted();
            }
        }
    }
}
