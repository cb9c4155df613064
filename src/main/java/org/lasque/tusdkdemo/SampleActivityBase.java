/*
 * Sample entry that holds a target Activity class; its showSample does nothing.
 */
package org.lasque.tusdkdemo;

import android.app.Activity;

public class SampleActivityBase extends SampleBase{
    public Class<?> activityClazz;
    public SampleActivityBase(SampleGroup.GroupType groupId, int titleId){
        super(groupId, titleId);

    }

    @Override
    public void showSample(Activity activity) {

    }
}
