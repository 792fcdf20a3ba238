/*
 * Declares calls that assemble titled, grouped feedback text, which build returns as a string.
 */
package edu.ixderel.grader.junit;

interface FeedbackFormatter {
    void start(String title);

    void startGroup();

    void endGroup();

    void insertBreak();

    void withHeading(String head);

    void withEmphasis(String text);

    void withText(String msg);

    String build();

}
