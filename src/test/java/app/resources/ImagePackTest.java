package app.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ImagePackTest {

    /** src/test/resources/res/imgs_utest: an index of a.bin and b.bin in pack 0, and a loose c.bin. */
    @Test
    public void filesComeFromTheIndexedPackOrALooseFile() {
        ImagePack pack = new ImagePack("utest", false);
        assertArrayEquals(new byte[]{4, 5}, pack.loadFile("b.bin"));
        assertArrayEquals(new byte[]{1, 2, 3}, pack.loadFile("a.bin"));
        assertArrayEquals(new byte[]{9, 8}, pack.loadFile("c.bin"));
        assertNull(pack.loadFile("d.bin"));
    }
}
