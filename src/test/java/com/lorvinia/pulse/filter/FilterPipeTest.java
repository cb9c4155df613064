/*
 * Checks FilterPipe's map of filters keyed by an int type: each type holds one filter, deletion
 * works only on a type that is present, and clearFilters releases every filter while destroy drops
 * them unreleased. It also checks that getContext returns one shared context and that process
 * hands back the same Image object it was given.
 */
package com.lorvinia.pulse.filter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorvinia.standin.Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class FilterPipeTest {
    /**
     * Reads the released flag from the Robolectric shadow attached to the filter, cast to
     * Renderer.FilterNative, so the test can see what the pipe did to each filter.
     */
    private static boolean released(Filter filter) {
        return ((Renderer.FilterNative) Shadow.extract(filter)).isReleased();
    }

    @Test
    public void keepsOneFilterATypeAndReleasesThemOnClear() {
        FilterPipe pipe = new FilterPipe();
        assertTrue(pipe.create());
        Filter first = new Filter();
        Filter second = new Filter();
        assertTrue(pipe.addFilter(1, first));
        assertFalse(pipe.addFilter(1, second)); // the type is taken, the map keeps the first
        assertSame(first, pipe.getFilter(1));
        assertFalse(pipe.deleteFilter(2));
        assertTrue(pipe.deleteFilter(1));
        assertNull(pipe.getFilter(1));

        // Both filters are added again, which works only because deleting type 1 freed it;
        // clearFilters then has two entries to release.
        assertTrue(pipe.addFilter(1, first));
        assertTrue(pipe.addFilter(2, second));
        pipe.clearFilters();
        assertTrue(released(first) && released(second));
        assertNull(pipe.getFilter(2));
        Filter third = new Filter();
        assertTrue(pipe.addFilter(2, third)); // cleared on the native side too

        FilterContext ctx = pipe.getContext();
        assertNotNull(ctx);
        assertSame(ctx, pipe.getContext());
        Image image = new Image(1, 64, 48, 0L);
        assertSame(image, pipe.process(image));

        pipe.destroy();
        assertNull(pipe.getFilter(2));
        assertFalse(released(third)); // destroy drops filters without releasing them
    }
}
