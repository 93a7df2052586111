// Stand-in for the RxPermissions library's RxPermissions class, written for this project (not the library).
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxPermissions {
    private static final AtomicInteger nextKey = new AtomicInteger();
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Emits one Permission for all the given ones: granted only if every one is granted, and
     * shouldShowRequestPermissionRationale if any denied one may still be asked for again.
     */
    public Observable<Permission> requestEachCombined(final String... permissions) {
        // The library requests permissions through a headless fragment that it adds to the
        // activity, while this stub uses the activity's result registry instead.
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(final ObservableEmitter<Permission> emitter) {
                final String name = TextUtils.join(", ", permissions);
                final List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                // When no permissions are passed, this stub emits one granted Permission, while
                // the library throws IllegalArgumentException.
                if (missing.isEmpty()) {
                    emitter.onNext(new Permission(name, true, false));
                    emitter.onComplete();
                    return;
                }
                // registerForActivityResult is only allowed before STARTED, so register on the
                // registry directly with a unique key and unregister once answered.
                final List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>();
                launcher.add(activity.getActivityResultRegistry().register(
                        "rxpermissions_" + nextKey.getAndIncrement(),
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        new ActivityResultCallback<Map<String, Boolean>>() {
                            @Override
                            public void onActivityResult(Map<String, Boolean> result) {
                                launcher.get(0).unregister();
                                boolean granted = true;
                                boolean rationale = false;
                                for (String permission : missing) {
                                    if (!Boolean.TRUE.equals(result.get(permission))) {
                                        granted = false;
                                        if (activity.shouldShowRequestPermissionRationale(permission)) {
                                            rationale = true;
                                        }
                                    }
                                }
                                emitter.onNext(new Permission(name, granted, rationale));
                                emitter.onComplete();
                            }
                        }));
                launcher.get(0).launch(missing.toArray(new String[0]));
            }
        });
    }
}
