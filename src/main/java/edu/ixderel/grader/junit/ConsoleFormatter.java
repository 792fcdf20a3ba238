package edu.ixderel.grader.junit;

import com.google.common.base.Preconditions;

/**
 * Formats plain text for a console.
 */
class ConsoleFormatter {

    /**
     * Word-wraps the text into lines of at most width columns; a word longer than a line is split.
     */
    static String wrap(String text, int width) {
        Preconditions.checkArgument(width > 0, "wrap width must be positive.");
        StringBuilder wrapped = new StringBuilder();
        int lineLength = 0;
        for (String word : text.trim().split("\\s+")) {
            for (; word.length() > width; word = word.substring(width)) {
                wrapped.append(lineLength > 0 ? "\n" : "").append(word, 0, width);
                lineLength = width;
            }
            if (lineLength > 0 && lineLength + 1 + word.length() > width) {
                wrapped.append('\n');
                lineLength = 0;
            } else if (lineLength > 0) {
                wrapped.append(' ');
                lineLength++;
            }
            wrapped.append(word);
            lineLength += word.length();
        }
        return wrapped.toString();
    }
}
