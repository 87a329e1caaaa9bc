package resourceids;

/**
 * Holds two fixed string resource id constants, each assigned once in the static initializer.
 */
public final class StringResourceIds {
    public static final int resourceIdOne;
    public static final int resourceIdTwo;

    static {
        resourceIdOne = 2131099720;
        resourceIdTwo = 2131099795;
    }
}
