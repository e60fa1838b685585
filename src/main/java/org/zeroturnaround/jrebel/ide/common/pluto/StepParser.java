/*
 * Splits text into lines and hands out one step per call to next, in order, until next returns
 * null. A line wrapped in matching runs of '=' is a heading, the lines between "{{{" and "}}}"
 * form a code block, and other consecutive lines form a text block. The lines "=Setup=", "Run it",
 * "{{{", "ls" and "}}}" give LEVEL1 "Setup", TEXT "Run it", CODE "ls", then null. A cursor
 * advances through the lines, so each step is returned once.
 */
package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StepParser {
    private final List<String> lines;

    /**
     * Levels are listed longest prefix first, and parseLevelResult checks them in that order, so
     * "==A==" is LEVEL2 "A" rather than LEVEL1 "=A=".
     */
    public static enum Type {
        LEVEL4 ("====", false),
        LEVEL3 ("===", true),
        LEVEL2 ("==", true),
        LEVEL1 ("=", true),
        CODE   ("{{{", false),
        TEXT   ("", false);

        @NotNull private final String prefix;
        private final boolean splittable;

        Type(@NotNull String prefix, boolean splittable) {
            this.prefix = prefix;
            this.splittable = splittable;
        }

        public boolean isSplittable() {
            return splittable;
        }
    }

    public static final class Result {
        private final Type type;
        private final String text;

        Result(@NotNull Type type, @NotNull String text) {
            this.type = type;
            this.text = text;
        }

        @NotNull
        public Type getType() {
            return type;
        }

        @NotNull
        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return type + " (" + text + ')';
        }
    }

    private int currentLine = 0;

    public StepParser(@NotNull String text) {
        // String.split drops trailing empty strings, so trailing blank lines produce no step.
        lines = Arrays.asList(text.split("\n"));
    }

    @Nullable
    public Result next() {
        if (currentLine == lines.size()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Type type = null;
        while (currentLine < lines.size()) {
            String line = lines.get(currentLine++);

            Result result = parseLevelResult(line);
            if (result != null) {
                return result;
            }

            // The fence lines themselves are not stored, and a "}}}" outside a code block is kept
            // as ordinary text.
            if (line.equals(Type.CODE.prefix)) {
                type = Type.CODE;
            } else if (line.equals("}}}") && type == Type.CODE) {
                break;
            } else {
                if (type != Type.CODE) {
                    type = Type.TEXT;
                }
                sb.append(line).append("\n");
            }
            // Stops before a line that opens a code block or a heading, so that line begins the
            // next step.
            if (peekIsNewType()) {
                break;
            }
        }

        // drop the trailing newline, if any text was collected
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return new Result(type, sb.toString());
    }

    private boolean peekIsNewType() {
        int nextLine = currentLine;
        if (nextLine > lines.size() - 1) {
            return false;
        }
        String line = lines.get(nextLine);
        return line.equals(Type.CODE.prefix) || parseLevelResult(line) != null;
    }

    @Nullable
    private Result parseLevelResult(String line) {
        for (Type type : Arrays.asList(Type.LEVEL4, Type.LEVEL3, Type.LEVEL2, Type.LEVEL1)) {
            String prefix = type.prefix;
            if (line.startsWith(prefix) && line.endsWith(prefix)) {
                String textLine = line.substring(prefix.length(), line.length() - prefix.length());
                return new Result(type, textLine);
            }
        }

        return null;
    }

}
