/*
 * Aggregates TestResult entries into run totals and writes them out. Builder counts each entry as
 * it arrives: ignored ones only raise the ignored count. Every other entry joins the list, adds to
 * the test count, adds its rubric's points and its score to the totals, and counts as passed or
 * failed by whether a failure is set. build checks that these tallies agree. saveResults writes
 * the exposed fields as JSON twice, once encrypted through SecurityUtils into submission.json and
 * once plain into results.json. saveFeedback writes a per-test report to feedback.txt ending with
 * the summary block.
 */
package edu.ixderel.grader.junit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.runner.notification.Failure;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import shadow.edu.vanderbilt.grader.common.Log;
import shadow.edu.vanderbilt.grader.common.SecurityUtils;

public class TestResults {

    private static final transient Log LOG = Log.getLogger(TestResults.class);

    private static final transient boolean DEBUG_MODE = true;

    /**
     * Returns the internal list itself, so changes made through it alter what is saved.
     */
    public ArrayList<TestResult> getTestResults() {
        return testResults;
    }

    @Expose
    @SerializedName("VersionId")
    private final long VersionId = 1;

    /**
     * Number of non-ignored results; equals the list size and passed plus failed.
     */
    @Expose
    @SerializedName("TestCount")
    private int testCount;

    @Expose
    @SerializedName("Passed")
    private int passed;

    @Expose
    @SerializedName("Failed")
    private int failed;

    @Expose
    @SerializedName("Ignored")
    private int ignored;

    @Expose
    @SerializedName("Skipped")
    private int skipped;

    @Expose
    @SerializedName("TotalPoints")
    private double totalPoints;

    @Expose
    @SerializedName("TotalScore")
    private double totalScore;

    @Expose
    @SerializedName("TestResults")
    private ArrayList<TestResult> testResults;

    private TestResults(Builder builder) {
        this.testCount = builder.testCount;
        this.passed = builder.passed;
        this.failed = builder.failed;
        this.ignored = builder.ignored;
        this.skipped = builder.skipped;
        this.totalPoints = builder.totalPoints;
        this.totalScore = builder.totalScore;
        this.testResults = builder.testResults;
    }

    public void saveResults(File outputDir) throws Exception {

        // excludeFieldsWithoutExposeAnnotation limits output to @Expose fields here, in TestResult
        // and in RubricInfo; disableHtmlEscaping leaves characters such as < and = in failure
        // messages unescaped.
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(Failure.class, new TestResult.FailureJsonSerializer())
                .disableHtmlEscaping()
                .create();

        if (!outputDir.exists())
            outputDir.mkdirs();

        // mkdirs may fail quietly, so this throws IllegalStateException when no directory exists
        // afterward.
        Preconditions.checkState(outputDir.isDirectory());

        String results = gson.toJson(this, TestResults.class);

        // The encrypted copy is derived from the same JSON string that is written plainly below.
        String encryptedResults = SecurityUtils.encryptToJson(results);

        File submissionFile = new File(outputDir, "submission.json");
        // FileWriter replaces any existing file and encodes with the platform default charset.
        FileWriter fileWriter = new FileWriter(submissionFile);
        fileWriter.write(encryptedResults);
        fileWriter.close();

        File deviceResultsFile = new File(outputDir, "results.json");
        fileWriter = new FileWriter(deviceResultsFile);
        fileWriter.write(results);
        fileWriter.close();

        Preconditions.checkState(submissionFile.exists());
        Preconditions.checkState(deviceResultsFile.exists());
    }

    public String getSummary() {
        // Example: 15 total points and a score of 5 give 5*100/15 = 33.33, shown as "33.3%". With
        // no counted tests totalPoints is 0, and the grade shows "0%".
        DecimalFormat decimalFormat = new DecimalFormat("###.#");

        // The pattern rounds half-even to one decimal and drops a trailing .0, so 50.0 prints as
        // 50%.
        return ""

                +"----------------------------------------------------------------------------\n"
                +"                           SUMMARY\n"
                +"----------------------------------------------------------------------------\n"
                +"\n"

                + "Test count:    " + testCount +"\n"
                + "Tests passed:  " + passed +"\n"
                + "Tests failed:  " + failed +"\n"
                + "Tests ignored: " + ignored +"\n"
                + "Tests skipped: " + skipped +"\n"
                + "Total points:  " + totalPoints +"\n"
                + "Total score:   " + totalScore +"\n"
                + "FINAL GRADE:   " + decimalFormat.format(totalPoints == 0 ? 0 : totalScore*100 / totalPoints)+"%\n\n"
                +"----------------------------------------------------------------------------\n"
                +"\n";

    }

    /**
     * Rewrites feedback.txt from scratch, since the stream is opened with append set to false.
     */
    public void saveFeedback(File outputDir) throws FileNotFoundException {
        if (!outputDir.exists())
            outputDir.mkdirs();
        File file = new File(outputDir, "feedback.txt");

        PrintStream ps = new PrintStream(new FileOutputStream(file, false));
        try {

            // report the results
            for (TestResult testResult: testResults) {

                if (!testResult.test)
                    continue;

                // Missing rubric info counts as the default rubric, as in the builder.
                TestResult.RubricInfo rubricInfo = testResult.rubricInfo != null ? testResult.rubricInfo : TestResult.DEFAULT_RUBRIC_INFO;

                // Status is recomputed from the failure, not read from the passed field.
                boolean passed = testResult.failure == null;

                // walk through the test results and print formatted feedback for rubric tests

                ps.println("----------------------------------------------------------------------------");
                ps.println();
                ps.println("Test Status: " +(passed ? "PASSED" : "FAILED"));
                ps.println("Test Class:  "+testResult.className);
                ps.println("Test Method: "+testResult.method);
                ps.println("Test Type:   "+(testResult.isRubric() ? "@Rubric" : "@Test"));
                ps.println("points:      "+ rubricInfo.points);

                // Example: a 5.0-point test prints 5.0/5.0 when passed and 0/5.0 when failed; the
                // printed score is not taken from the score field.
                ps.println("Score:       "+(passed ? rubricInfo.points : "0")+"/"+rubricInfo.points);

                // Goal, value and references appear only for tests with their own @Rubric;
                // default-rubric tests stop after the score lines.
                if (testResult.isRubric()) {

                    ps.println("Goal:        "+rubricInfo.goal);
                    ps.println("Value:       "+rubricInfo.value);

                    if (rubricInfo.reference.length == 0) {
                        ps.println("References:  []");
                    } else {
                        ps.println("References:  This test is derived from the material from "
                                + (rubricInfo.reference.length == 1 ? "this link: " : "these links:"));
                        for (String reference: rubricInfo.reference) {
                            ps.println("             " + reference);
                        }
                    }
                }

                ps.println();

            }
        } finally {

            // Runs in finally, so the summary is appended even if a per-test entry throws part
            // way.
            Preconditions.checkState(file.exists());

            ps.println(getSummary());

            ps.flush();
            ps.close();
        }

    }

    /**
     * Results lists compare element by element in order through TestResult.equals, so the same
     * results in a different order are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TestResults)) return false;

        TestResults that = (TestResults) o;

        if (VersionId != that.VersionId) return false;

        if (testCount != that.testCount) return false;
        if (passed != that.passed) return false;
        if (failed != that.failed) return false;
        if (ignored != that.ignored) return false;
        if (skipped != that.skipped) return false;
        if (Double.compare(that.totalPoints, totalPoints) != 0) return false;
        if (Double.compare(that.totalScore, totalScore) != 0) return false;
        return !(testResults != null ? !testResults.equals(that.testResults) : that.testResults != null);
    }

    public static final class Builder {

        private int testCount;
        private int passed;
        private int failed;
        private int ignored;
        private int skipped;
        private double totalPoints;
        private double totalScore;
        private ArrayList<TestResult> testResults;

        public Builder() {
            this.testResults = new ArrayList<>();
        }

        /**
         * Example: adding a 5-point failed test and a 10-point passed test scoring 10 gives
         * testCount 2, totalPoints 15, totalScore 10, passed 1 and failed 1.
         */
        public Builder testResult(TestResult val) {

            // Throws IllegalArgumentException for entries without @Test.
            Preconditions.checkArgument(val.test, "Test result should always have an @Test annotation.");

            // Ignored entries add nothing to points or score and are left out of the list.
            if (val.ignored) {
                ignored++;
            } else {
                testResults.add(val);
                testCount++;
                // Missing rubric info counts as the default rubric's points.
                totalPoints += val.rubricInfo != null ? val.rubricInfo.points : TestResult.DEFAULT_RUBRIC_INFO.points;
                totalScore += val.score;

                // Failed or passed follows the failure field alone; the entry's passed flag is not
                // consulted.
                if (val.failure != null) {
                    failed++;
                } else {
                    passed++;
                }
            }

            return this;
        }

        /**
         * Overwrites rather than adds, and unlike testResult returns nothing, so it cannot be
         * chained.
         */
        public void skipped(int val) {
            skipped = val;
        }

        /**
         * Each check throws IllegalStateException with its formatted message when it fails.
         */
        public TestResults build() {
            Preconditions.checkState(passed + failed == testCount,
                    String.format(Locale.getDefault(), "Test count (%d) should be the sum of passed (%d) and failed (%d)",
                            testCount, passed, failed));

            // Holds as long as each score is 0 or at most its rubric's points, as the listener
            // assigns them.
            Preconditions.checkState(totalScore <= totalPoints,
                    String.format(Locale.getDefault(), "Total score (%.2f) not exceed total points (%.2f)",
                            totalScore, totalPoints));

            Preconditions.checkState(testCount == testResults.size(),
                    String.format(Locale.getDefault(), "Test count (%d) should be equal to testResults.size() (%d)",
                            testCount, testResults.size()));

            return new TestResults(this);
        }

    }
}
