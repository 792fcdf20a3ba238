/*
 * Holds the outcome of one test method in a form Gson can serialize: only fields marked @Expose
 * are written, under the names given by @SerializedName. Builder fixes the identity and rubric
 * details, while score, passed and failure are set afterwards as run events arrive. A @Rubric
 * annotation is copied into a RubricInfo, and its absence maps to one shared default worth 10
 * points. equals compares failures loosely, by exception class only, and FailureJsonSerializer
 * turns a Failure into message, exception text and stack trace.
 */
package edu.ixderel.grader.junit;

import edu.ixderel.grader.rubric.Rubric;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Type;

import org.junit.Test;
import org.junit.runner.notification.Failure;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TestResult {

    @Expose
    @SerializedName("ClassName")
    public final String className;

    @Expose
    @SerializedName("Method")
    public final String method;

    @Expose
    @SerializedName("RubricInfo")
    public final RubricInfo rubricInfo;

    @Expose
    @SerializedName("VersionId")
    private final long VersionId = 1;

    /**
     * Starts at 0.0; the builder has no way to set it.
     */
    @Expose
    @SerializedName("Score")
    public double score;

    @Expose
    @SerializedName("Passed")
    public boolean passed;

    @Expose
    @SerializedName("Failure")
    public Failure failure;

    @Expose
    @SerializedName("Ignored")
    public boolean ignored;

    @Expose
    @SerializedName("Test")
    public boolean test;

    public static final RubricInfo DEFAULT_RUBRIC_INFO = new RubricInfo("undefined", 10.0, "undefined", new String[0]);

    /**
     * score and failure are not taken from the builder, so every new result starts at 0.0 with no
     * failure.
     */
    private TestResult(Builder builder) {
        this.className = builder.className;
        this.method = builder.method;
        this.rubricInfo = builder.rubricInfo;
        this.ignored = builder.ignored;
        this.test = builder.test;
        this.passed = builder.passed;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setFailure(Failure failure) {
        this.failure = failure;
    }

    public void setIgnored() {
        ignored = true;
    }

    public boolean isRubric() {
        return rubricInfo != null && rubricInfo != DEFAULT_RUBRIC_INFO;
    }

    public static final class Builder {

        private String className;

        private String method;

        private RubricInfo rubricInfo;

        private boolean ignored;

        private boolean test;

        private boolean passed;

        public Builder() {
        }

        public Builder className(String val) {
            className = val;
            return this;
        }

        public Builder method(String val) {
            method = val;
            return this;
        }

        public Builder ignored() {
            ignored = true;
            return this;
        }
        
        /**
         * Stores only whether the annotation is present; the annotation itself is not kept.
         */
        public Builder test(Test val) {
            test = val != null;
            return this;
        }

        public Builder passed(boolean passed) {
            this.passed = passed;
            return this;
        }

        public Builder rubric(Rubric val) {
            if (val != null) {
                // Copies the annotation members; reference keeps the array the annotation
                // returned.
                rubricInfo = new RubricInfo(val.value(), val.points(), val.goal(), val.reference());
            } else {
                rubricInfo = DEFAULT_RUBRIC_INFO;
            }
            return this;
        }

        public TestResult build() {
            return new TestResult(this);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TestResult)) return false;

        TestResult that = (TestResult) o;

        if (VersionId != that.VersionId) return false;

        // Double.compare makes NaN equal to NaN but 0.0 differ from -0.0, unlike ==.
        if (Double.compare(that.score, score) != 0) return false;
        if (ignored != that.ignored) return false;
        if (test != that.test) return false;
        if (passed != that.passed) return false;
        if (!className.equals(that.className)) return false;
        if (!method.equals(that.method)) return false;
        if (rubricInfo != null ? !rubricInfo.equals(that.rubricInfo) : that.rubricInfo != null) return false;
        return failuresEqual(failure, that.failure);
    }

    /**
     * Null matches only null; two non-null failures match when neither has an exception or both
     * exceptions share a class.
     */
    private static boolean failuresEqual(Failure thisFailure, Failure thatFailure) {
        if (thisFailure != null) {
            if (thatFailure == null) return false;
            if (thisFailure.getException() != null) {
                if (thatFailure.getException() == null) return false;
                // only the exception classes are compared, not their messages
                return thisFailure.getException().getClass().equals(thatFailure.getException().getClass());
            } else {
                // this failure exception is not set, so both are valid if neither is set
                return thatFailure.getException() == null;
            }
        } else {
            return (thatFailure == null);
        }
    }

    public void setPassed(boolean v) {
        passed = v;
    }

    /**
     * Registered on the Gson builder by TestResults.saveResults; writes each Failure as an object
     * with Description, Exception and StackTrace strings.
     */
    public static class FailureJsonSerializer implements JsonSerializer<Failure> {
        @Override
        public JsonElement serialize(Failure failure, Type type, JsonSerializationContext context) {

            if (failure == null)
                return null;

            JsonObject jsonObject = new JsonObject();

            // Description holds the failure message, not the JUnit description.
            jsonObject.addProperty("Description", failure.getMessage());
            jsonObject.addProperty("Exception", failure.getException().toString());

            // printStackTrace fills an in-memory buffer that is then decoded with the platform
            // default charset.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            PrintStream printStream = new PrintStream(byteArrayOutputStream);
            failure.getException().printStackTrace(printStream);
            jsonObject.addProperty("StackTrace", byteArrayOutputStream.toString());
            return jsonObject;
        }
    }

    public static class RubricInfo {

        @Expose
        @SerializedName("RubricValue")
        public final String value;

        @Expose
        @SerializedName("RubricPoints")
        public final double points;

        @Expose
        @SerializedName("RubricGoal")
        public final String goal;

        @Expose
        @SerializedName("RubricReference")
        public final String[] reference;

        public RubricInfo(String value, double points, String goal, String[] reference) {
            this.value = value;
            this.points = points;
            this.goal = goal;
            // The array is stored as given, not copied.
            this.reference = reference;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RubricInfo)) return false;

            RubricInfo that = (RubricInfo) o;

            if (Double.compare(that.points, points) != 0) return false;
            if (value != null ? !value.equals(that.value) : that.value != null) return false;
            if (goal != null ? !goal.equals(that.goal) : that.goal != null) return false;
            // References compare element by element in order; a null array matches only null.
            if (reference == null && that.reference == null) return true;
            if (reference == null || that.reference == null) return false;
            if (reference.length != that.reference.length) return false;
            for (int i=0; i<reference.length; i++) {
                if (!reference[i].equals(that.reference[i])) return false;
            }
            return true;

        }
    }
}
