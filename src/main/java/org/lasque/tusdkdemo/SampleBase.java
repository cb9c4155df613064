/*
 * Abstract base for demo samples holding a group and title resource id; subclasses present
 * themselves through showSample.
 */
package org.lasque.tusdkdemo;

import android.app.Activity;

import org.lasque.tusdkpulse.modules.components.TuSdkHelperComponent;

public abstract class SampleBase {
    public int titleResId;
    public SampleGroup.GroupType groupId;
    /**
     * Not set by the constructor.
     */
    public TuSdkHelperComponent componentHelper;
    public SampleBase(SampleGroup.GroupType groupId, int titleId){
        this.groupId = groupId;
        this.titleResId = titleId;
    }

    public abstract void showSample(Activity activity);
}
