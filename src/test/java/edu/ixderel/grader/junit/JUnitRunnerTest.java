/*
 * Runs fixed test classes through JUnitRunner.main and through a JUnitRunListener attached to a
 * plain JUnitCore, then reads results.json, feedback.txt and submission.json back from the output
 * directory to check counts, points and the final grade. The submission is decrypted with the key
 * read from SecurityUtils by reflection and must match results.json exactly. The remaining tests
 * feed the listener events in illegal orders, point it at an unwritable directory, and build
 * TestResults from hand-made TestResult values to reach their error paths.
 */
package edu.ixderel.grader.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import edu.ixderel.grader.rubric.Rubric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Assume;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.notification.Failure;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import shadow.edu.vanderbilt.grader.common.SecurityUtils;

/**
 * Grades {@link Graded} through the runner and the listener, and checks the listener's and
 * TestResults' error paths.
 */
public class JUnitRunnerTest {

    /**
     * The class being graded: a rubric test that passes, a plain test that fails, a failed
     * assumption and an ignored test.
     */
    public static class Graded {
        /**
         * Worth 5 points through its rubric; graded tests without a rubric default to 10 points,
         * as the last test in this class shows.
         */
        @Test
        @Rubric(value = "Adds numbers", points = 5, goal = "Check addition", reference = {"https://example.org/add"})
        public void passes() {
            assertEquals(4, 2 + 2);
        }

        @Test
        public void fails() {
            // 2 + 2 is 4, so this always fails and adds its points to the total but nothing to the
            // score.
            assertEquals(5, 2 + 2);
        }

        @Test
        public void assumes() {
            // An assumption that never holds is reported as an assumption failure, not a failure,
            // which is why JUnitCore counts one failure in the listener test.
            Assume.assumeTrue(false);
        }

        @Ignore
        @Test
        public void ignored() {
        }
    }

    /** A JUnit 3 test, whose method carries no @Test. */
    public static class Legacy extends junit.framework.TestCase {
        public void testOld() {
        }
    }

    /** A class ignored as a whole. */
    @Ignore
    public static class Shelved {
        @Test
        public void later() {
        }
    }

    /** A class whose static initializer fails. */
    public static class BadInit {
        /**
         * parseInt("x") throws NumberFormatException, so initializing the class fails and its test
         * never runs; main must still finish and write its files.
         */
        static final int VALUE = Integer.parseInt("x");

        @Test
        public void never() {
        }
    }

    /**
     * Each test gets a fresh directory that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void mainGradesByRubricAndWritesEncryptedSubmission() throws Exception {
        // out does not exist yet, so main has to create it before writing.
        File out = new File(tmp.getRoot(), "out");
        // The arguments are the output directory, a jar name, then class names, including one that
        // cannot be loaded and one whose initialization fails.
        JUnitRunner.main(new String[]{out.getPath(), "grader-test.jar", "no.such.Missing",
                BadInit.class.getName(), Graded.class.getName(), Shelved.class.getName()});

        String results = read(out, "results.json");
        JsonObject json = JsonParser.parseString(results).getAsJsonObject();
        assertEquals(3, json.get("TestCount").getAsInt());
        assertEquals(1, json.get("Passed").getAsInt());
        assertEquals(2, json.get("Failed").getAsInt());
        assertEquals(1, json.get("Ignored").getAsInt());
        // Three counted tests at 5 + 10 + 10 give 25 points; only the 5-point rubric test passes,
        // so the score is 5.
        assertEquals(25.0, json.get("TotalPoints").getAsDouble(), 0);
        assertEquals(5.0, json.get("TotalScore").getAsDouble(), 0);

        String feedback = read(out, "feedback.txt");
        assertTrue(feedback.contains("Test Status: PASSED\nTest Class:  Graded\nTest Method: passes"));
        assertTrue(feedback.contains("Test Status: FAILED\nTest Class:  Graded\nTest Method: fails"));
        assertTrue(feedback.contains("Goal:        Check addition\nValue:       Adds numbers"));
        // Reference lines are indented 13 columns to line up under the labels, which are padded to
        // the same width.
        assertTrue(feedback.contains("             https://example.org/add"));
        // 5 of 25 points is 20%.
        assertTrue(feedback.contains("FINAL GRADE:   20%"));

        JsonObject submission = JsonParser.parseString(read(out, "submission.json")).getAsJsonObject();
        // KEY is private, so it is read reflectively to decrypt the submission independently of
        // SecurityUtils.
        Field key = SecurityUtils.class.getDeclaredField("KEY");
        key.setAccessible(true);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec((byte[]) key.get(null), "AES"),
                new GCMParameterSpec(128, Base64.getDecoder().decode(submission.get("IV").getAsString())));
        // GCM checks the 128-bit tag here and throws if the IV or ciphertext do not match.
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(submission.get("CipherText").getAsString()));
        assertEquals(results, new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void listenerOnOwnJUnitCoreClearsAndWritesOutputDir() throws Exception {
        // Unlike the first test, the folder already exists and holds a stale file, so the listener
        // is expected to empty it before writing.
        File out = tmp.newFolder("own");
        File stale = new File(out, "stale.txt");
        assertTrue(stale.createNewFile());

        JUnitCore core = new JUnitCore();
        core.addListener(new JUnitRunListener(() -> out));
        // JUnitCore's Result counts only fails; the assumption failure and the ignored test are
        // not failures there.
        assertEquals(1, core.run(Graded.class, Legacy.class).getFailureCount());

        assertFalse(stale.exists());
        JsonObject json = JsonParser.parseString(read(out, "results.json")).getAsJsonObject();
        // With Legacy added, one test is reported as Skipped, while the score and the 20% grade
        // stay the same as for Graded alone.
        assertEquals(1, json.get("Skipped").getAsInt());
        assertEquals(5.0, json.get("TotalScore").getAsDouble(), 0);
        assertTrue(new File(out, "submission.json").isFile());
        assertTrue(read(out, "feedback.txt").contains("FINAL GRADE:   20%"));
    }

    @Test
    public void listenerRejectsEventsOutOfOrderAndUnwritableOutput() throws Exception {
        // The description carries passes' own annotations, so the listener sees its @Test and
        // @Rubric.
        Description passes = Description.createTestDescription(Graded.class, "passes",
                Graded.class.getMethod("passes").getAnnotations());
        Failure failure = new Failure(passes, new AssertionError("boom"));

        JUnitRunListener listener = new JUnitRunListener(() -> tmp.getRoot());
        // Before testStarted, finishing, an assumption failure and a failure are all rejected.
        assertThrows(RuntimeException.class, () -> listener.testFinished(passes));
        assertThrows(RuntimeException.class, () -> listener.testAssumptionFailure(failure));
        assertThrows(IllegalStateException.class, () -> listener.testFailure(failure));

        // Once started, an ignore is rejected, a failure is accepted, and a second outcome after
        // that failure is rejected.
        listener.testStarted(passes);
        assertThrows(RuntimeException.class, () -> listener.testIgnored(passes));
        listener.testFailure(failure);
        assertThrows(RuntimeException.class, () -> listener.testAssumptionFailure(failure));

        File blocker = tmp.newFile("blocker");
        // blocker is a regular file, so no directory can be created under it and writing fails
        // with an IOException as the cause.
        JUnitRunListener unwritable = new JUnitRunListener(() -> new File(blocker, "out"));
        Exception e = assertThrows(Exception.class, () -> unwritable.testRunFinished(null));
        assertTrue(e.getCause() instanceof java.io.IOException);
        // Every line of the error message must be wrapped to at most 80 columns.
        for (String line : e.getMessage().split("\n")) {
            assertTrue(line, line.length() <= 80);
        }
    }

    @Test
    public void testResultsRejectNonTestsAndScoresAbovePointsAndDefaultMissingRubric() throws Exception {
        // test(null) means the method has no @Test, so adding it to the builder is refused at
        // once.
        TestResult notATest = new TestResult.Builder().className("Graded").method("helper")
                .rubric(null).test(null).build();
        assertThrows(IllegalArgumentException.class, () -> new TestResults.Builder().testResult(notATest));

        TestResult overScored = new TestResult.Builder().className("Graded").method("passes")
                .rubric(null).test(Graded.class.getMethod("passes").getAnnotation(Test.class)).build();
        // 11 exceeds the default 10 points; the check happens in build, not when the result is
        // added.
        overScored.setScore(11);
        TestResults.Builder builder = new TestResults.Builder().testResult(overScored);
        assertThrows(IllegalStateException.class, builder::build);

        // rubric is never set here, so feedback falls back to the @Test type with 10.0 points and
        // prints no Goal line.
        TestResult noRubric = new TestResult.Builder().className("Graded").method("passes")
                .test(Graded.class.getMethod("passes").getAnnotation(Test.class)).build();
        new TestResults.Builder().testResult(noRubric).build().saveFeedback(tmp.getRoot());
        String feedback = read(tmp.getRoot(), "feedback.txt");
        assertTrue(feedback.contains("Test Type:   @Test\npoints:      10.0"));
        assertFalse(feedback.contains("Goal:"));
    }
}
