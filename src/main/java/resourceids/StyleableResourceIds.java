package resourceids;

/**
 * Groups attribute id arrays and position constants, all set once in a static initializer. An
 * array lists attribute resource ids to read together, and an index constant picks a position
 * within such an array when reading the results.
 */
public final class StyleableResourceIds {
    public static final int indexAltZero;
    public static final int indexAltOne;
    public static final int indexOne;
    public static final int indexTwo;
    public static final int[] attrsOne;
    public static final int[] attrsTwo;
    public static final int[] attrsThree;
    public static final int[] attrsFour;
    public static final int[] attrsFive;
    public static final int[] attrsSix;
    public static final int[] attrsSeven;
    public static final int indexZero;

    static {
        // indexZero, indexOne and indexTwo are positions 0 to 2, while indexAltZero and
        // indexAltOne repeat 0 and 1, so two names share each of those values.
        indexZero = 0;
        indexOne = 1;
        indexTwo = 2;
        indexAltZero = 0;
        indexAltOne = 1;
        // An index is valid only against an array long enough for it. attrsFive and attrsSeven
        // hold two entries, so indexTwo falls outside them.
        attrsOne = new int[]{16843173, 16843551, 2130837504};
        attrsTwo = new int[]{2130837506, 2130837507, 2130837508, 2130837509, 2130837510, 2130837511};
        attrsThree = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130837505, 2130837512, 2130837513, 2130837514, 2130837515};
        attrsFour = new int[]{16842755, 16842960, 16842961};
        attrsFive = new int[]{16842755, 16842961};
        attrsSix = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        attrsSeven = new int[]{16843173, 16844052};
    }
}
