/*
 * Builds a tree from StepParser output under an unnamed root: each heading becomes a record nested
 * one level below the last heading of the level above it, and each text or code block becomes an
 * item of the records the latest heading produced. A heading such as "A|B" at levels one to three
 * opens several sibling records at once, and the items that follow are stored in every one of
 * them. A heading whose name matches an existing sibling, ignoring case, reuses that record.
 * findForPath and extractUniqueNames then read the finished tree.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlutoInfoContainer {

    /**
     * Top of the tree; its children are the level-one headings, and its getName and toString
     * return null.
     */
    private final Record root = new Record(null, null);

    public static final class Record {
        private final StepParser.Result parsed;
        private final List<Record> records = new ArrayList<Record>();
        private final List<StepParser.Result> items = new ArrayList<StepParser.Result>();
        private final Record parent;
        private final String text;

        Record(Record parent, StepParser.Result parsed) {
            this.parent = parent;
            this.parsed = parsed;
            this.text = null;

            if (this.parent != null) {
                this.parent.records.add(this);
            }
        }

        /**
         * Builds a detached record that has a name but no parsed step; it is added to no parent,
         * and it is the only kind for which isFake is true.
         */
        Record(String text) {
            this.parent = null;
            this.parsed = null;
            this.text = text;
        }

        public boolean isFake() {
            return parsed == null && text != null;
        }

        public String getName() {
            return parsed == null ? text : parsed.getText();
        }

        public StepParser.Result getParsed() {
            return parsed;
        }

        private void addItem(StepParser.Result item) {
            items.add(item);
        }

        /**
         * Searches direct children only, ignoring case, so "Maven" finds a child named "maven".
         */
        @Nullable
        public Record findRecordForName(String name) {
            for (Record r : records) {
                if (r.parsed.getText().equalsIgnoreCase(name)) {
                    return r;
                }
            }
            return null;
        }

        public Record getParent() {
            return parent;
        }

        public List<Record> getRecords() {
            return records;
        }

        public List<StepParser.Result> getItems() {
            return items;
        }

        @Override
        public String toString() {
            return parsed == null ? text : parsed.getText();
        }
    }

    /**
     * Climbs parent links, so going from level 3 to level 1 takes two steps. Asking for a deeper
     * level, as when a level-three heading follows a level-one heading, throws.
     */
    @NotNull
    private static Record seekLevel(@NotNull Record current, int currentlevel, int neededLevel) {
        if (currentlevel == neededLevel) {
            return current;
        }
        if (neededLevel > currentlevel) {
            throw new IllegalStateException("Detected broken hierarchy [" + current + "] needed level = " + neededLevel + ", current level = " + currentlevel);
        }

        while (currentlevel > neededLevel) {
            current = current.getParent();
            currentlevel--;
        }
        return current;
    }

    @NotNull
    private static Record getOrCreateNew(@NotNull Record current, @NotNull StepParser.Result part) {
        Record rec = current.findRecordForName(part.getText());
        if (rec == null) {
            rec = new Record(current, part);
        }
        return rec;
    }

    /**
     * "A|B" yields records A and B under the same parent, while level four keeps the bar in its
     * name. Records compare by identity, so "A|a" yields one record.
     */
    @NotNull
    private static Set<Record> getOrCreateNewSplitRecords(Record current, StepParser.Result part) {
        if (part.getType().isSplittable() && part.getText().contains("|")) {
            String[] splitParts = part.getText().split("\\|");
            Set<Record> splitRecords = new HashSet<Record>(splitParts.length);
            for (String splitPartText : splitParts) {
                splitRecords.add(getOrCreateNew(current, new StepParser.Result(part.getType(), splitPartText)));
            }
            return splitRecords;
        }
        return Collections.singleton(getOrCreateNew(current, part));
    }

    /**
     * Walks down from the root one name per level. A null array, a null name or a missing name
     * gives null; an empty array gives the root.
     */
    @Nullable
    public Record findForPath(@Nullable String... names) {
        if (names == null) {
            return null;
        }
        Record result = getRoot();
        for (String name : names) {
            if (name == null) {
                return null;
            }
            result = result.findRecordForName(name);
            if (result == null) {
                return null;
            }
        }
        return result;
    }

    /**
     * Collects the names exactly level steps below the record, in first-seen order, dropping exact
     * duplicates. If A and B both have a child C, level 2 from the root gives ["C"]; level 0 gives
     * the record's own name.
     */
    @NotNull
    public List<String> extractUniqueNames(@NotNull Record record, int level) {
        if (level <= 0) {
            return Collections.singletonList(record.getName());
        }
        final int nextLevel = level - 1;
        List<String> result = new ArrayList<String>();
        for (Record r : record.getRecords()) {
            for (String s : extractUniqueNames(r, nextLevel)) {
                if (!result.contains(s)) {
                    result.add(s);
                }
            }
        }
        return result;
    }

    /**
     * level is the depth of the last heading, and currentRecords holds the records that heading
     * produced.
     */
    public PlutoInfoContainer(String text) {
        StepParser parser = new StepParser(text);
        int level = 0;
        Set<Record> currentRecords = Collections.emptySet();
        for (;;) {
            StepParser.Result part = parser.next();
            if (part == null) {
                return;
            }
            switch (part.getType()) {
                case LEVEL1:
                    currentRecords = getOrCreateNewSplitRecords(root, part);
                    level = 1;
                    break;
                case LEVEL2:
                   currentRecords = getOrCreateNewLevel(level, currentRecords, part, 1);
                   level = 2;
                   break;
                case LEVEL3:
                    currentRecords = getOrCreateNewLevel(level, currentRecords, part, 2);
                    level = 3;
                    break;
                case LEVEL4:
                    currentRecords = getOrCreateNewLevel(level, currentRecords, part, 3);
                    level = 4;
                    break;
                case CODE:
                case TEXT:
                    // Whitespace-only blocks are skipped, but the untrimmed text is what gets
                    // stored.
                    String trimmed = part.getText().trim();
                    if (trimmed.isEmpty()) {
                        continue;
                    }
                    if (currentRecords.isEmpty()) {
                        throw new IllegalStateException("Detected item without record [" + part + ']');
                    }
                    for (Record current : currentRecords) {
                        current.addItem(part);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected type [" + part + ']');
            }
        }
    }

    /**
     * For each current record, climbs to its ancestor one level above the new heading, merges
     * branches that reach the same ancestor, and adds the heading under each one. After "=A|B=",
     * "==C==" and "===D===", a following "==E==" climbs from both D records to A and B. Throws
     * when nothing precedes, as with a level-two heading first.
     */
    @NotNull
    private Set<Record> getOrCreateNewLevel(int level, Set<Record> currentRecords, StepParser.Result part, int neededLevel) {
        if (currentRecords.isEmpty()) {
            throw new IllegalStateException("Current records must not be empty");
        }
        Set<Record> seekedLevels = new HashSet<Record>();
        for (Record previous : currentRecords) {
            seekedLevels.add(seekLevel(previous, level, neededLevel));
        }
        Set<Record> newRecords = new HashSet<Record>();
        for (Record seekedLevel : seekedLevels) {
            newRecords.addAll(getOrCreateNewSplitRecords(seekedLevel, part));
        }
        return newRecords;
    }

    public Record getRoot() {
        return root;
    }
}
