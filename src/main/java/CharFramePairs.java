/**
 * Flat constant int table, laid out as consecutive two-entry pairs.
 */
public interface CharFramePairs {
    static final int[] VALUE_PAIRS = {327, 101, 268, 102, 282, 103, 344, 104, 381, 105, 352, 106, 366, 107, 253, 108};
}
