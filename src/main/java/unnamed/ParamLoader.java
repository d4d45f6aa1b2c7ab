/*
 * Reads game tuning values and texts from the /param.bin resource into public fields. load reads
 * everything in one fixed sequence, so the order of calls in load is the file layout: readInt
 * takes 4 big-endian bytes, and readUTF takes a 2-byte length plus that many bytes. The helpers
 * fill arrays row by row and add the caller's size figure to bytesRead, while the stream position
 * depends only on the reads themselves. Array fields stay null until load reaches them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ParamLoader {
    /**
     * Sum of the size figures passed to the helpers, not a count of bytes taken from the stream.
     */
    private int bytesRead = 0;

    public int clockInterval;
    public int eventInterval;
    public int emergencyInterval;
    public int maxAidStock;
    public int eventChance;

    public int[] decayIntervals;
    public int[] decayAmounts;
    public int[][] diseaseWeights;
    public int emergencyChance;
    public int finalTime;
    public int comboTime;
    public int startSilver;

    public int[] spawnIntervals;
    public int[] spawnCounts;
    public int[] aidPrices;
    public String[] bedSkills;
    public int[] winThresholds;
    public int[][] upgradeTable;
    public int[][] deathPenalties;
    public int[][] failPenalties;
    public int[][] cureRewards;
    public int[][] stageTable;
    public int[][] skillBonuses;
    public String[][] aidTexts;
    public String[][] helpTexts;
    public int startReputation;
    public String[][] goodEventTexts;
    public int[][] eventRewards;
    public String[][] badEventTexts;
    public int[][] eventPenalties;
    public String[][] emergencyTexts;

    public int[] emergencyComboLengths;
    public int[] emergencyDigitChances;
    public int[] emergencyTimes;
    public int[] emergencyRanges;
    public int startStage;
    public int[] emergencyRewards;

    public String finalTaskText;
    public String openingText;
    public String[][] openingDialog;
    public String[][] gameOverDialog;
    public String[][] finalLostDialog;
    public String[][] finalWonDialog;
    public String[][] stage2Dialog;
    public String[][] stage3Dialog;
    public String[][] stage4Dialog;
    public String[][] skillShopDialog;
    public String[][] rankHallDialog;
    public String[][] itemShopDialog;
    public String[][] allSkillsDialog;
    public String[][] topRankDialog;

    public int[] comboLengths;
    public int[] comboDigitChances;

    /**
     * Reads rows × cols ints in row-major order: 4×3 takes 12 ints, the 48 bytes passed for
     * diseaseWeights.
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
     * Declared as Object[][] but builds a String[][], so the casts in load succeed. The size
     * figure covers all the strings together, since each readUTF length varies.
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
     * Reads count ints in order; 3 ints are the 12 bytes passed for decayIntervals.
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
        // clockInterval stays 0 if the first read below throws.
        clockInterval = 0;
        // getResourceAsStream returns null for a missing resource, and the first readInt then
        // throws NullPointerException.
        final DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/param.bin"));

        // Five single ints, 20 bytes, open the file.
        clockInterval = stream.readInt();
        eventInterval = stream.readInt();
        emergencyInterval = stream.readInt();
        maxAidStock = stream.readInt();
        eventChance = stream.readInt();

        decayIntervals = readIntArray(stream, 12, 3);
        decayAmounts = readIntArray(stream, 12, 3);
        // Four rows of three weights each.
        diseaseWeights = readIntMatrix(stream, 48, 4, 3);
        emergencyChance = stream.readInt();
        finalTime = stream.readInt();
        comboTime = stream.readInt();
        startSilver = stream.readInt();
        spawnIntervals = readIntArray(stream, 16, 4);
        spawnCounts = readIntArray(stream, 16, 4);
        // Nine prices, followed by nine strings.
        aidPrices = readIntArray(stream, 36, 9);
        bedSkills = readStringRow(stream, 50, 9);
        winThresholds = readIntArray(stream, 8, 2);
        upgradeTable = readIntMatrix(stream, 72, 9, 2);
        deathPenalties = readIntMatrix(stream, 24, 3, 2);
        failPenalties = readIntMatrix(stream, 72, 9, 2);
        cureRewards = readIntMatrix(stream, 72, 9, 2);
        stageTable = readIntMatrix(stream, 32, 4, 2);
        skillBonuses = readIntMatrix(stream, 72, 9, 2);
        // Each n×1 text table holds one string per row; the shop screen reads column 0.
        aidTexts = (String[][]) readStringMatrix(stream, 249, 9, 1);
        helpTexts = (String[][]) readStringMatrix(stream, 324, 9, 1);
        startReputation = stream.readInt();
        goodEventTexts = (String[][]) readStringMatrix(stream, 776, 10, 1);
        eventRewards = readIntMatrix(stream, 80, 10, 2);
        badEventTexts = (String[][]) readStringMatrix(stream, 817, 10, 1);
        eventPenalties = readIntMatrix(stream, 80, 10, 2);
        emergencyTexts = (String[][]) readStringMatrix(stream, 676, 18, 1);
        emergencyComboLengths = readIntArray(stream, 16, 4);
        emergencyDigitChances = readIntArray(stream, 16, 4);
        emergencyTimes = readIntArray(stream, 16, 4);
        emergencyRanges = readIntArray(stream, 20, 5);
        startStage = stream.readInt();
        // Eighteen values, the same count as the rows of emergencyTexts.
        emergencyRewards = readIntArray(stream, 72, 18);

        // A string is read and dropped to move the stream past it.
        stream.readUTF();

        finalTaskText = stream.readUTF();
        openingText = stream.readUTF();

        // Each dialog table holds two strings per row.
        openingDialog = (String[][]) readStringMatrix(stream, 186, 6, 2);
        gameOverDialog = (String[][]) readStringMatrix(stream, 240, 4, 2);
        finalLostDialog = (String[][]) readStringMatrix(stream, 345, 3, 2);
        finalWonDialog = (String[][]) readStringMatrix(stream, 295, 5, 2);
        stage2Dialog = (String[][]) readStringMatrix(stream, 72, 2, 2);
        stage3Dialog = (String[][]) readStringMatrix(stream, 75, 2, 2);
        stage4Dialog = (String[][]) readStringMatrix(stream, 81, 2, 2);
        skillShopDialog = (String[][]) readStringMatrix(stream, 69, 2, 2);
        rankHallDialog = (String[][]) readStringMatrix(stream, 57, 2, 2);
        itemShopDialog = (String[][]) readStringMatrix(stream, 57, 2, 2);
        allSkillsDialog = (String[][]) readStringMatrix(stream, 81, 2, 2);
        topRankDialog = (String[][]) readStringMatrix(stream, 105, 2, 2);
        comboLengths = readIntArray(stream, 16, 4);
        comboDigitChances = readIntArray(stream, 16, 4);

        stream.close();
    }
}
