package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ParamLoader {
    private int bytesRead = 0;

    public int version;
    public int width;
    public int height;
    public int depth;
    public int count;

    public int[] rowsX;
    public int[] rowsY;
    public int[][] cellFlags;
    public int frames;
    public int speed;
    public int maxLevel;
    public int bonus;

    public int[] priceTable;
    public int[] costTable;
    public int[] buildCosts;
    public String[] itemNames;
    public int[] borderSizes;
    public int[][] slotRects;
    public int[][] levelRects;
    public int[][] hitBoxes;
    public int[][] targetRects;
    public int[][] pathPoints;
    public int[][] spawnPoints;
    public String[][] menuTexts;
    public String[][] helpTexts;
    public int pageCount;
    public String[][] tipTexts;
    public int[][] stageOffsets;
    public String[][] eventTexts;
    public int[][] stageRects;
    public String[][] dialogTexts;

    public int[] towerCosts;
    public int[] towerRanges;
    public int[] towerDamage;
    public int[] towerSpeeds;
    public int towerCount;
    public int[] towerIcons;

    public String title;
    public String author;
    public String[][] nameTable;
    public String[][] descTable;
    public String[][] ruleTable;
    public String[][] statusTable;
    public String[][] labelTable;
    public String[][] hintTable;
    public String[][] warningTable;
    public String[][] errorTable;
    public String[][] infoTable;
    public String[][] cautionTable;
    public String[][] noticeTable;
    public String[][] footerTable;

    public int[] extraA;
    public int[] extraB;

    /**
     * Reads rows × cols ints in row-major order. The byte count is supplied by the caller and only
     * added to bytesRead; for example, 9 × 2 ints passes 72.
     */
    private int[][] readIntMatrix(final DataInputStream stream, final int bytes,
                                  final int rows, final int cols) throws IOException {
        final int[][] result = new int[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                result[row][col] = stream.readInt();
            }
        }
        bytesRead += bytes;
        return result;
    }

    /**
     * Returns Object[][] but builds a String[][], so the (String[][]) casts in load succeed at run
     * time. bytesRead grows by the caller's figure, not by what readUTF actually consumed.
     */
    private Object[][] readStringMatrix(final DataInputStream stream, final int bytes,
                                        final int rows, final int cols) throws IOException {
        final String[][] result = new String[rows][cols];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                result[row][col] = stream.readUTF();
            }
        }
        bytesRead += bytes;
        return result;
    }

    /**
     * Each int takes 4 bytes, so the callers pass 4 × count, for example 36 for 9 entries.
     */
    private int[] readIntArray(final DataInputStream stream, final int bytes,
                               final int count) throws IOException {
        final int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = stream.readInt();
        }
        bytesRead += bytes;
        return result;
    }

    // Always reads nine strings and counts 50 bytes; the size arguments are not used.
    private String[] readStringRow(final DataInputStream stream, final int bytes,
                                   final int count) throws IOException {
        final String[] result = new String[9];
        for (int i = 0; i < 9; i++) {
            result[i] = stream.readUTF();
        }
        bytesRead += 50;
        return result;
    }

    public final void load() throws IOException {
        // Version stays 0 if the first read below throws.
        version = 0;
        // getResourceAsStream gives null when /param.bin is absent, and the first readInt then
        // fails with a NullPointerException.
        final DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/param.bin"));

        // Every read must follow the exact field order of param.bin; inserting, removing or
        // reordering a line shifts all later values.
        version = stream.readInt();
        width = stream.readInt();
        height = stream.readInt();
        depth = stream.readInt();
        count = stream.readInt();

        // Array sizes here follow the file layout. The byte argument is always 4 × ints for int
        // data: 4 × 3 = 12, and 4 × 3 × 4 = 48 for the matrix.
        rowsX = readIntArray(stream, 12, 3);
        rowsY = readIntArray(stream, 12, 3);
        cellFlags = readIntMatrix(stream, 48, 4, 3);
        frames = stream.readInt();
        speed = stream.readInt();
        maxLevel = stream.readInt();
        bonus = stream.readInt();
        priceTable = readIntArray(stream, 16, 4);
        costTable = readIntArray(stream, 16, 4);
        buildCosts = readIntArray(stream, 36, 9);
        itemNames = readStringRow(stream, 50, 9);
        borderSizes = readIntArray(stream, 8, 2);
        slotRects = readIntMatrix(stream, 72, 9, 2);
        levelRects = readIntMatrix(stream, 24, 3, 2);
        hitBoxes = readIntMatrix(stream, 72, 9, 2);
        targetRects = readIntMatrix(stream, 72, 9, 2);
        pathPoints = readIntMatrix(stream, 32, 4, 2);
        spawnPoints = readIntMatrix(stream, 72, 9, 2);
        menuTexts = (String[][]) readStringMatrix(stream, 249, 9, 1);
        helpTexts = (String[][]) readStringMatrix(stream, 324, 9, 1);
        pageCount = stream.readInt();
        tipTexts = (String[][]) readStringMatrix(stream, 776, 10, 1);
        stageOffsets = readIntMatrix(stream, 80, 10, 2);
        eventTexts = (String[][]) readStringMatrix(stream, 817, 10, 1);
        stageRects = readIntMatrix(stream, 80, 10, 2);
        dialogTexts = (String[][]) readStringMatrix(stream, 676, 18, 1);
        towerCosts = readIntArray(stream, 16, 4);
        towerRanges = readIntArray(stream, 16, 4);
        towerDamage = readIntArray(stream, 16, 4);
        towerSpeeds = readIntArray(stream, 20, 5);
        towerCount = stream.readInt();
        towerIcons = readIntArray(stream, 72, 18);

        // This string is read only to move past it and is not stored.
        stream.readUTF();

        title = stream.readUTF();
        author = stream.readUTF();

        nameTable = (String[][]) readStringMatrix(stream, 186, 6, 2);
        descTable = (String[][]) readStringMatrix(stream, 240, 4, 2);
        ruleTable = (String[][]) readStringMatrix(stream, 345, 3, 2);
        statusTable = (String[][]) readStringMatrix(stream, 295, 5, 2);
        labelTable = (String[][]) readStringMatrix(stream, 72, 2, 2);
        hintTable = (String[][]) readStringMatrix(stream, 75, 2, 2);
        warningTable = (String[][]) readStringMatrix(stream, 81, 2, 2);
        errorTable = (String[][]) readStringMatrix(stream, 69, 2, 2);
        infoTable = (String[][]) readStringMatrix(stream, 57, 2, 2);
        cautionTable = (String[][]) readStringMatrix(stream, 57, 2, 2);
        noticeTable = (String[][]) readStringMatrix(stream, 81, 2, 2);
        footerTable = (String[][]) readStringMatrix(stream, 105, 2, 2);
        extraA = readIntArray(stream, 16, 4);
        extraB = readIntArray(stream, 16, 4);

        // Close is reached only when every read succeeds.
        stream.close();
    }
}
