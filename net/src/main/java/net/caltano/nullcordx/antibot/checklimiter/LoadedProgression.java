/*
 * Maps block counts to progression entries and remembers the entry with the highest count, which
 * serves for counts outside the configured range.
 */
package net.caltano.nullcordx.antibot.checklimiter;

import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

public class LoadedProgression {

    private static final ProgressionData DUMMY_PROGRESSION = new ProgressionData(0, 0);
    private final Int2ObjectMap<ProgressionData> progression = new Int2ObjectOpenHashMap<>();
    /**
     * The entry with the largest count, or null until the first add.
     */
    private ProgressionData maxValue = null;

    public void add(ProgressionData progressionData) {
        progression.put(progressionData.getCount(), progressionData);
        if (maxValue == null) {
            maxValue = progressionData;
            return;
        }

        if (progressionData.getCount() > maxValue.getCount()) {
            maxValue = progressionData;
        }
    }

    /**
     * For example, with entries for counts 1, 2 and 5, a count of 3 returns the placeholder, while
     * a count of 7 or 0 returns the count-5 entry.
     */
    public ProgressionData getProgression(int count) {
        if (maxValue == null) {
            return DUMMY_PROGRESSION;
        }

        if (count >= maxValue.getCount() || count <= 0) {
            return maxValue;
        }

        ProgressionData progressionData = progression.get(count);
        if (progressionData == null) {
            return DUMMY_PROGRESSION;
        }
        return progressionData;
    }

}
