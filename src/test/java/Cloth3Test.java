/*
 * Checks the Cloth3 sketch end to end. Each test calls start() to launch it paused, then advances
 * an exact number of frames with frames() and feeds made-up mouse and key events through
 * postEvent(). Afterwards it reads back the sketch's particles, physics, anchor and pixels. Every
 * helper uses the one sketch field, so start() must run first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import traer.physics.Particle;

/**
 * Runs the real sketch in a window (under Xvfb where there is no display). It is started with
 * noLoop(), so each frame runs only on redraw() and the window's events, posted through
 * postEvent(), are handled at once, between frames.
 */
public class Cloth3Test {

    Cloth3 sketch;

    void start() throws InterruptedException {
        sketch = new Cloth3();
        sketch.noLoop();
        PApplet.runSketch(new String[] {"Cloth3"}, sketch);
        waitForFrame(1);
    }

    void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; ++i) {
            // The count is read before redraw(), because a fast frame could finish first, and
            // waiting for count plus one would then time out under noLoop().
            int next = sketch.frameCount + 1;
            sketch.redraw();
            waitForFrame(next);
        }
    }

    void waitForFrame(int frame) throws InterruptedException {
        // The ten-second deadline turns a stalled sketch into a failed assertion instead of a hung
        // test; polling sleeps 2 ms between checks.
        long end = System.currentTimeMillis() + 10000;
        while (sketch.frameCount < frame) {
            assertTrue("no frame " + frame, System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    void mouse(int action, float x, float y) {
        // MouseEvent takes whole pixels, so coordinates are rounded, for example 300.6 becomes
        // 301.
        sketch.postEvent(new MouseEvent(null, 0, action, 0, Math.round(x), Math.round(y), PApplet.LEFT, 1));
    }

    /** Releases the button at (x, y) with the key held, then runs 20 frames. */
    void releaseHolding(char key, float x, float y) throws InterruptedException {
        // The key is pressed before the mouse release and released after it, so the sketch sees it
        // held at the moment of release.
        sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, key));
        mouse(MouseEvent.RELEASE, x, y);
        sketch.postEvent(new KeyEvent(null, 0, KeyEvent.RELEASE, 0, key, key));
        frames(20);
    }

    /** Presses beside where the particle is now, drags it to (x, y) and leaves the button held. */
    void grab(Particle p, float x, float y) throws InterruptedException {
        // Pressing at an offset of (3, -2) means the sketch has to pick the nearest particle
        // rather than an exact hit, and assertSame confirms it chose this one.
        mouse(MouseEvent.PRESS, p.position().x() + 3, p.position().y() - 2);
        assertSame(p, sketch.anchor);
        mouse(MouseEvent.DRAG, x, y);
        frames(1);
    }

    @Test
    public void startsA400By400WindowAt60FramesASecond() throws InterruptedException {
        start();
        assertEquals(400, sketch.width);
        assertEquals(400, sketch.height);
        sketch.loop();
        // The first second lets the rate settle and only the second is counted; the 30 to 65 range
        // leaves room for slow machines.
        Thread.sleep(1000);
        int first = sketch.frameCount;
        Thread.sleep(1000);
        int perSecond = sketch.frameCount - first;
        sketch.noLoop();
        assertTrue(perSecond + " frames a second", perSecond >= 30 && perSecond <= 65);
    }

    @Test
    public void clothHangsFromItsTopCornersAndIsDrawnAsLines() throws InterruptedException {
        start();
        Particle[][] particles = sketch.particles;
        // 180 equals 2 × 10 × 9, the number of horizontal and vertical neighbour pairs in a 10 by
        // 10 grid.
        assertEquals(180, sketch.physics.numberOfSprings());
        // The bottom particle's starting height is recorded so the test can require it to fall
        // more than 10 pixels.
        float bottomY = particles[9][5].position().y();
        frames(30);

        assertEquals(100, particles[0][0].position().x(), 0);
        assertEquals(20, particles[0][0].position().y(), 0);
        assertEquals(280, particles[0][9].position().x(), 0);
        assertEquals(20, particles[0][9].position().y(), 0);
        assertTrue(particles[9][5].position().y() > bottomY + 10);

        // the lines pass through the particles, and a cell's middle stays the white background
        Particle p = particles[5][5];
        // get() returns ARGB, and 0xffffffff is opaque white.
        assertTrue(sketch.get(Math.round(p.position().x()), Math.round(p.position().y())) != 0xffffffff);
        // This is the midpoint of the diagonal from [4][4] to [5][5], the middle of a cell that no
        // line crosses.
        float midX = (particles[4][4].position().x() + p.position().x()) / 2;
        float midY = (particles[4][4].position().y() + p.position().y()) / 2;
        assertEquals(0xffffffff, sketch.get(Math.round(midX), Math.round(midY)));
    }

    @Test
    public void particlesPastTheMarginsBounceBack() throws InterruptedException {
        start();
        // the pinned corners stay where they are put, so only the bounds move them
        Particle left = sketch.particles[0][0];
        Particle right = sketch.particles[0][9];
        // After one frame, each coordinate outside the 10-pixel margin is clamped to it and its
        // velocity is reversed and scaled by 0.8. For example, -5 becomes 4, 5 becomes -4, and 3
        // becomes -2.4.
        left.position().set(5, 395, 0);
        left.velocity().set(-5, 5, 0);
        right.position().set(395, 5, 0);
        right.velocity().set(3, -5, 0);
        frames(1);

        assertEquals(10, left.position().x(), 0);
        assertEquals(390, left.position().y(), 0);
        assertEquals(4, left.velocity().x(), 1e-5);
        assertEquals(-4, left.velocity().y(), 1e-5);
        assertEquals(390, right.position().x(), 0);
        assertEquals(10, right.position().y(), 0);
        assertEquals(-2.4, right.velocity().x(), 1e-5);
        assertEquals(4, right.velocity().y(), 1e-5);
    }

    @Test
    public void theNearestParticleFollowsTheHeldMouse() throws InterruptedException {
        start();
        frames(20);
        Particle p = sketch.particles[7][3];
        grab(p, 300, 300);
        // Five more frames with the button held show the particle staying exactly on the mouse and
        // not moving.
        frames(5);

        assertEquals(300, p.position().x(), 0);
        assertEquals(300, p.position().y(), 0);
        assertEquals(0, p.velocity().length(), 0);
    }

    @Test
    public void releasePinsWithSpaceFreesWithNoKeyAndKeepsWithAnother() throws InterruptedException {
        start();
        frames(20);

        Particle pinned = sketch.particles[9][9];
        grab(pinned, 350, 350);
        // Releasing with space held fixes the particle where it was dropped.
        releaseHolding(' ', 350, 350);
        assertTrue(pinned.isFixed());
        assertEquals(350, pinned.position().x(), 0);
        assertEquals(350, pinned.position().y(), 0);

        Particle kept = sketch.particles[0][9];
        grab(kept, 300, 40);
        // A key other than space leaves the particle fixed.
        releaseHolding('a', 300, 40);
        assertTrue(kept.isFixed());
        assertEquals(40, kept.position().y(), 0);

        Particle freed = sketch.particles[0][0];
        grab(freed, 100, 20);
        // With no key held, the corner is freed, so over 20 frames it drops below its starting
        // height of 20.
        mouse(MouseEvent.RELEASE, 100, 20);
        frames(20);
        assertFalse(freed.isFixed());
        assertTrue(freed.position().y() > 40);
    }
}
