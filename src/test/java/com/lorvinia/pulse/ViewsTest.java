package com.lorvinia.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.TextureView;

import com.lorvinia.pulse.filter.FilterDisplayView;
import com.lorvinia.pulse.filter.Image;
import com.lorvinia.standin.Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    // the host's part: the surface comes and goes; returns the renderer thread that drew
    private static Thread showAndHide(TextureView view, Renderer.View renderer, Runnable whileShown) throws Exception {
        view.layout(0, 0, 1080, 1920);
        assertEquals(new Rect(0, 656, 1080, 1263), getRect(view, 1920, 1080));
        assertEquals(new Rect(0, 0, 1080, 1920), getRect(view, 1080, 1920));
        assertNull(getRect(view, 0, 1080));

        SurfaceTexture st = new SurfaceTexture(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(st, 1080, 1920);
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(st, 1920, 1080); // rotated
        whileShown.run();
        Fixtures.await(() -> new Size(1920, 1080).equals(renderer.getDrawSize()));
        assertFalse(view.getSurfaceTextureListener().onSurfaceTextureDestroyed(st));
        Thread thread = renderer.getDrawThread();
        assertEquals("PULSE.TextureView GL Renderer", thread.getName());
        assertFalse(thread.isAlive());
        assertTrue(st.isReleased());
        return thread;
    }

    private static Rect getRect(TextureView view, int w, int h) {
        return view instanceof DisplayView ? ((DisplayView) view).getInteractionRect(w, h)
                : ((FilterDisplayView) view).getInteractionRect(w, h);
    }

    @Test
    public void filterDisplayViewDrawsTheImageItIsGiven() throws Exception {
        FilterDisplayView view = new FilterDisplayView(RuntimeEnvironment.getApplication());
        Renderer.ImageView renderer = Shadow.extract(view);
        view.init(Engine.getInstance().getMainGLContext());
        Image image = new Image(1, 1920, 1080, 0L);
        RectF rect = new RectF(0, 0, 1, 1);
        showAndHide(view, renderer, () -> view.updateImage(image, rect));
        assertSame(image, renderer.getImage());
        assertSame(rect, renderer.getRect());
        view.release();
        assertTrue(renderer.isReleased());
    }

    @Test
    public void displayViewDrawsTheAttachedPlayer() throws Exception {
        DisplayView view = new DisplayView(RuntimeEnvironment.getApplication());
        Renderer.PlayerView renderer = Shadow.extract(view);
        view.init(Engine.getInstance().getMainGLContext());
        try {
            view.init(Engine.getInstance().getMainGLContext());
            throw new AssertionError("a second init must throw");
        } catch (IllegalStateException expected) {
        }
        Player player = new Player();
        assertFalse(view.attachPlayer(null));
        assertTrue(view.attachPlayer(player));
        assertSame(player, renderer.getPlayer());
        showAndHide(view, renderer, () -> { });
        view.release();
        assertTrue(renderer.isReleased());
    }
}
