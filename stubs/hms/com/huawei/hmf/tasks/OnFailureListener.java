/*
 * Stand-in for Huawei's HMS location SDK (not served): only the members this app calls. It hands
 * on to the platform android.location.LocationManager.
 */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
