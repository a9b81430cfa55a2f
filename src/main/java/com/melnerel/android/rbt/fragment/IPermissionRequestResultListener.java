/*
 * Declares one method through which an implementer is given a Fragment as its permission-result
 * listener.
 */
package com.melnerel.android.rbt.fragment;

import android.support.v4.app.Fragment;

public interface IPermissionRequestResultListener {
    void setPermissionResultListener(Fragment listener);
}
