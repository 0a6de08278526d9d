/**
 * Holds one shared constant table of sixteen integers, exposed as an interface field.
 */
interface KeyCharMap {
   int[] CODE_PAIRS = new int[]{327, 101, 268, 102, 282, 103, 344, 104, 381, 105, 352, 106, 366, 107, 253, 108};

}
