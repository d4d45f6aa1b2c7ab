/*
 * Shared drawing constants that the screens pick up by implementing this interface: pattern is
 * passed to the panel and nine-patch calls, and palette is indexed for text and fill colours.
 */
package unnamed;

public interface Theme
{
    public static final byte[] pattern = new byte[] {
        7, 7, 5, 5, 2, 2, 12, 7, 5, 5, 2, 2, 12, 12, 
        5, 5, 2, 2, 7, 12, 5, 5, 2, 2, 7, 0, 48, 
        4, 0, 2, 7, 3, 48, 4, 0, 1, 0, 0, 2, 20, 
        2, 0, 5, 0, 2, 20, -1, 0 };
    public static final int[] gridColors = { 70, 70, 70, 70 };
    public static final int[] palette = new int[]{
         14729869, 6720650, 11301713, 11301713, 15859672, 14729869, 16050645, 14729869, 14729869, 0, 15126693, 11301713, 11301713, 15859672, 14729869, 16050645, 6720650, 11301713, 15709587, 14729869, 16050645, 14729869, 6720650, 13408614, 11301713, 14729869, 16050645, 14729869, 16050645, 13408614, 0, 14724745, 16767708, 16774504, 0, 10502188, 16777215, 14389, 0, 5914931, 0, 13408614
    };
}
