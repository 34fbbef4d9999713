/*
 * Checks MathUtil's degree-based sine, cosine and arctangent, where 65536 means 1: angles below
 * zero wrap by 360, so sin(-255) equals sin(105), and signs follow the quadrant.
 */
package app.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilTest {

    @Test
    public void negativeAnglesWrapAndSignsFollowTheQuadrant() {
        assertEquals(65536, MathUtil.sin(90));
        assertEquals(-65536, MathUtil.cos(180));
        // Stage passes angles down to -255.
        assertEquals(MathUtil.sin(105), MathUtil.sin(-255));
        assertEquals(-MathUtil.sin(30), MathUtil.cos(-240));
        assertEquals(45, MathUtil.atan(65536));
        assertEquals(-45, MathUtil.atan(-65536));
    }
}
