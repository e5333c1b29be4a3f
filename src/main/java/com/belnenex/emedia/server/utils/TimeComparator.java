/*
 * Orders map entries by their Long keys, smallest first, for LrcParser's sort of lyric times.
 * Entries whose keys are of another type throw ClassCastException.
 */
package com.belnenex.emedia.server.utils;

import java.util.Comparator;
import java.util.Map;

class TimeComparator implements Comparator {
    final LrcParser parser;

    TimeComparator(LrcParser parser) {
        this.parser = parser;
    }

    public int compareEntries(Map.Entry mapping0, Map.Entry mapping1) {
        Long key0 = (Long) mapping0.getKey();
        Long key1 = (Long) mapping1.getKey();
        return (int) (key0 - key1);
    } 

    @Override
    public int compare(Object arg0, Object arg1) {
        return compareEntries((Map.Entry)arg0, (Map.Entry)arg1);
    }

}
