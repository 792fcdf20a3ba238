/*
 * Collects one TestResult per @Test method from JUnit's run events. When the run ends, it folds
 * them into a TestResults and writes that into the directory a Device supplies. testStarted
 * creates each entry under a class-plus-method key, and testFailure and testAssumptionFailure
 * attach the failure and zero the score. testFinished then marks pass or fail and awards points
 * only if no failure was attached, so it relies on failures being reported before the finish.
 * Ignored tests get entries of their own, while started methods without @Test only raise the
 * skipped count. The output directory is deleted at run start and rebuilt at run end.
 */
package edu.ixderel.grader.junit;

import edu.ixderel.grader.rubric.Rubric;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

import com.google.common.base.Preconditions;
import shadow.edu.vanderbilt.grader.common.Log;
import org.apache.commons.io.FileUtils;

public class JUnitRunListener extends RunListener {

    Log LOG = Log.getLogger(JUnitRunListener.class);

    /**
     * Results keyed by getKeyFromDescription; being a HashMap, the order in which results reach
     * TestResults follows hashing, not execution order.
     */
    private final HashMap<String, TestResult> testResultsMap;

    private final Device device;

    private int skipped;

    public JUnitRunListener(Device device) {
        skipped = 0;
        testResultsMap = new HashMap<>();
        LOG.d("JunitRunner created...");
        // Fails with IllegalArgumentException on a null device, since every directory lookup goes
        // through it.
        Preconditions.checkArgument(device != null, "JUnitRunListener requires an output device implementation.");
        this.device = device;
    }

    /**
     * Uses the fully qualified class name, e.g. edu.x.FooTest.testBar, so same-named tests in
     * different packages stay apart; the stored className is only the simple name.
     */
    private static String getKeyFromDescription(Description description) {
        return description.getClassName() + "." + description.getMethodName();
    }


    @Override
    public void testRunStarted(Description description) throws Exception {
        super.testRunStarted(description);
        LOG.d("Test run started ...");

        // this should start with a completely clean directory, so remove existing files
        FileUtils.deleteDirectory(getOutputDir());
    }

    @Override
    public void testRunFinished(Result result) throws Exception {
        super.testRunFinished(result);
        LOG.d("Test run finished.");

        // Every recorded entry, ignored ones included, goes through the builder, which sorts them
        // into counted and ignored.
        final TestResults.Builder builder = new TestResults.Builder();
        for (Map.Entry<String, TestResult> entry: testResultsMap.entrySet()) {
            builder.testResult(entry.getValue());
        }

        builder.skipped(skipped);

        // build runs outside the try below, so its consistency checks fail with their own
        // exception rather than the save-error message.
        final TestResults testResults = builder.build();

        try {
            File outputDir = getOutputDir();
            // The mkdirs result is not checked; the isDirectory test below decides whether saving
            // can go on.
            outputDir.mkdirs();
            if (!outputDir.isDirectory()) {
                throw new IOException("AUTOGRADER: Unable to create output directory "+outputDir.getAbsolutePath());
            }

            // Results are written before feedback, so a failure in saveResults leaves no
            // feedback.txt from this run.
            testResults.saveResults(outputDir);

            testResults.saveFeedback(outputDir);

        } catch (Throwable t) {
            // Any Throwable from directory creation or saving is printed and rethrown as an
            // Exception whose message is wrapped at 80 columns.
            t.printStackTrace();
            throw new Exception(ConsoleFormatter.wrap("The grader was unable to save the submission file submission.properties. Please ensure that the auto-grader is run in the project director and that the project directory is writable (by the user running it).", 80), t);
        }
    }

    @Override
    public void testStarted(Description description) throws Exception {

        super.testStarted(description);

        // Descriptions without @Test are counted as skipped and get no entry, which testFailure
        // and testFinished then tolerate.
        if (description.getAnnotation(Test.class) == null) {
            LOG.d("Method "+description.getMethodName()+" has no @Test annotation (skipping)");
            skipped++;
        } else {
            LOG.d("Test "+description.getMethodName()+" started");
            TestResult testResult = new TestResult.Builder()
                    .className(description.getTestClass().getSimpleName())
                    .method(description.getMethodName())
                    .rubric(description.getAnnotation(Rubric.class))
                    .test(description.getAnnotation(Test.class))
                    .build();

            // A second start with the same key replaces the earlier entry.
            testResultsMap.put(getKeyFromDescription(description), testResult);
        }
    }

    @Override
    public void testFailure(Failure failure) throws Exception {
        super.testFailure(failure);

        String key = getKeyFromDescription(failure.getDescription());

        TestResult testResult = testResultsMap.get(key);

        // sometimes the failure doesn't have the test annotation, just ignore these failures
        if (testResult == null) {
            // A missing entry is allowed only for descriptions without @Test; otherwise checkState
            // throws IllegalStateException.
            Preconditions.checkState(failure.getDescription().getAnnotation(Test.class) == null);
            LOG.d("Method "+failure.getDescription().getMethodName()+" failed because it has no @Test annotation.");
        } else {
            LOG.d("Test "+failure.getDescription().getMethodName()+" failed.");
            testResult.setFailure(failure);
            // Score is forced to 0 here, and testFinished will not raise it because a failure is
            // now recorded.
            testResult.setScore(0.0);
        }
    }

    /**
     * Called when a test fails a junit assumption.
     * @param failure describing the test that failed and the exception that was thrown
     */
    @Override
    public void testAssumptionFailure(Failure failure) {
        super.testAssumptionFailure(failure);
        LOG.d("Test "+failure.getDescription().getMethodName()+" assumption failed.");
        String key = getKeyFromDescription(failure.getDescription());
        TestResult testResult = testResultsMap.get(key);

        // Unlike testFailure, an assumption failure with no started entry, or after a failure was
        // recorded, is treated as a grader error.
        if (testResult == null) {
            throw new RuntimeException("GRADER ERROR: Test "+key+" assumption error occurred but was never started.");
        }

        if (testResult.failure != null) {
            throw new RuntimeException("GRADER ERROR: Test "+key+" assumption error occurred but failure already recorded.");
        }

        testResult.setFailure(failure);
        testResult.setScore(0.0);

    }

    @Override
    public void testIgnored(Description description) throws Exception {
        super.testIgnored(description);
        LOG.d("Method "+description.getMethodName()+" ignored (@Ignore annotation).");

        String key = getKeyFromDescription(description);

        // JUnit reports ignored tests without starting them, so an existing entry means the events
        // arrived out of order.
        if (testResultsMap.get(key) != null)
            throw new RuntimeException("GRADER ERROR: Test "+key+" ignored test should not have been started.");

        // A class-level @Ignore reports the class, which has no @Test and is not recorded, since
        // the builder would reject it when the run finishes.
        if (description.getAnnotation(Test.class) == null)
            return;

        // An ignored entry keeps score 0 and passed false. TestResults counts it as ignored and
        // leaves it out of the list.
        TestResult testResult = new TestResult.Builder()
                .className(description.getTestClass().getSimpleName())
                .method(description.getMethodName())
                .rubric(description.getAnnotation(Rubric.class))
                .test(description.getAnnotation(Test.class))
                .ignored()
                .build();

        testResultsMap.put(key, testResult);
    }

    @Override
    public void testFinished(Description description) throws Exception {

        LOG.d("Test "+description.getMethodName()+" finished.");
        String key = getKeyFromDescription(description);
        TestResult testResult = testResultsMap.get(key);

        if (testResult == null) {
            // testStarted skipped a method without @Test, so it has nothing to finish.
            if (description.getAnnotation(Test.class) == null)
                return;
            throw new RuntimeException("GRADER ERROR: Test finished but was never started.");
        }

        // Pass or fail depends only on whether testFailure or testAssumptionFailure attached a
        // failure.
        boolean passed = testResult.failure == null;

        testResult.setPassed(passed);

        if (passed) {
            Rubric rubric = description.getAnnotation(Rubric.class);
            // Example: a passing test with @Rubric points 5 scores 5.0; one without @Rubric scores
            // the default 10.0.
            testResult.setScore(rubric != null ? rubric.points() : TestResult.DEFAULT_RUBRIC_INFO.points);
        }

        super.testFinished(description);
    }

    /**
     * Looked up anew on each call, so the Device's answer at run start and at run finish decides
     * both the deletion and the write.
     */
    private File getOutputDir() {
        return device.getDirectory();
    }

    /**
     * Supplies the output directory; the listener both deletes and writes into it.
     */
    public interface Device {
        File getDirectory();
    }
}
