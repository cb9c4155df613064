/*
 * Checks that a SampleActivityBase built from a group type and a title resource id keeps both and
 * starts with no componentHelper, and that showSample runs on a Robolectric activity without
 * throwing.
 */
package org.lasque.tusdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SampleActivityBaseTest {
    @Test
    public void aSampleEntryKeepsItsGroupAndTitle() {
        SampleActivityBase sample = new SampleActivityBase(SampleGroup.GroupType.FilterSample, 7);
        assertEquals(SampleGroup.GroupType.FilterSample, sample.groupId);
        assertEquals(7, sample.titleResId);
        assertNull(sample.componentHelper);
        sample.showSample(Robolectric.buildActivity(Activity.class).setup().get());
    }
}
