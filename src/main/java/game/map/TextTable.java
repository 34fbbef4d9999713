package game.map;

/**
 * The texts of a ResourceSet, read by index.
 */
public final class TextTable {

    /**
     * Returns text index, or "" past the end of the table. Every caller passes false for the flag,
     * and the bundle format gives it no meaning.
     */
    public String getText(int index, boolean flag) {
        return (index < 0 || index >= texts.length) ? "" : texts[index];
    }

    public void clear() {
        texts = new String[0];
    }

    String[] texts = new String[0];
}
