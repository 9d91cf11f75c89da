/*
 * Parses entries like 3x2 into row and column frame sizes and keeps the frame list together with
 * its row and column minimum and maximum. getRandomFrame picks one frame from that list. Parsing
 * and the bounds are computed once in the constructor, and equality depends only on the original
 * strings.
 */
package net.caltano.nullcordx.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Getter
@ToString
@EqualsAndHashCode(of = "originalList")
public class FrameSizes {

    List<String> originalList;
    List<Frame> frames;

    int minRow;
    int maxRow;
    int minColumn;
    int maxColumn;

    public FrameSizes(List<String> originalList) {
        this.originalList = originalList;
        List<Frame> frames = new ArrayList<>();
        // A null list throws NullPointerException here.
        for (String frameText : originalList) {
            // The split uses a lower-case x, so 3x2 gives row 3 and column 2. Entries such as 3X2
            // or 3x2x1 do not split into exactly two parts and are skipped without notice. A
            // non-numeric part makes parseInt throw NumberFormatException, which fails the whole
            // constructor.
            String[] delimited = frameText.split("x");
            if (delimited.length != 2) {
                continue;
            }
            int row = parseInt(delimited[0]);
            int column = parseInt(delimited[1]);
            frames.add(new Frame(row, column));
        }
        // The 1x1 fallback keeps frames non-empty, so getRandomFrame never calls nextInt(0).
        if (frames.isEmpty()) {
            frames.add(new Frame(1, 1));
        }
        this.minRow = findMin(frames, true);
        this.maxRow = findMax(frames, true);
        this.minColumn = findMin(frames, false);
        this.maxColumn = findMax(frames, false);

        this.frames = frames;
    }

    public Frame getRandomFrame(Random random) {
        return frames.get(random.nextInt(frames.size()));
    }

    /**
     * Zero and negative sizes are clamped to 1, so 0x-4 becomes 1x1.
     */
    private static int parseInt(String text) {
        int value = Integer.parseInt(text);
        if (value <= 0) {
            value = 1;
        }
        return value;
    }

    private static int findMin(List<Frame> frames, boolean row) {
        int min = Integer.MAX_VALUE;
        for (Frame frame : frames) {
            int data = row ? frame.getRow() : frame.getColumn();
            if (data < min) {
                min = data;
            }
        }
        // An empty list, or frames whose sizes are all Integer.MAX_VALUE, give 1 here.
        if (min == Integer.MAX_VALUE) {
            min = 1;
        }
        return min;
    }

    private static int findMax(List<Frame> frames, boolean row) {
        // Starting at 1 gives the same result as starting at the first value, because every parsed
        // size is at least 1.
        int max = 1;
        for (Frame frame : frames) {
            int data = row ? frame.getRow() : frame.getColumn();
            if (data > max) {
                max = data;
            }
        }
        return max;
    }

    @Getter
    @EqualsAndHashCode
    @RequiredArgsConstructor
    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    @ToString
    public static final class Frame {

        int row;
        int column;

    }
}
