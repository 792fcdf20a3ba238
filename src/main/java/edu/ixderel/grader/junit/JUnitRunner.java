/*
 * Command-line entry that loads the named classes, keeps those with a public @Test method, and
 * runs them with JUnit. Meanwhile a JUnitRunListener writes results into the directory given as
 * the first argument. run can also be called directly with classes already loaded.
 */
package edu.ixderel.grader.junit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.Computer;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import shadow.edu.vanderbilt.grader.common.Log;
import org.apache.commons.io.FileUtils;

public class JUnitRunner {
    
    static Log LOG = Log.getLogger(JUnitRunner.class);

    /**
     * args[0] must be the output directory; each later argument is a fully qualified class name.
     */
    public static void main(String[] args) {

        ArrayList<Class<?>> testClasses = new ArrayList<>();

        File outputDir = new File(args[0]);

        for (int i=1; i <args.length; i++) {

            // don't want to load the object loading this code or any test classes
            if (args[i].equals(JUnitRunner.class.getName()) || args[i].endsWith("test.jar"))
                continue;

            try {

                Class<?> aClass = Class.forName(args[i]);

                // only add JUnit test classes
                Method[] methods = aClass.getMethods();
                if (methods != null) {
                    for (Method m: methods) {
                        // getMethods lists public methods, inherited ones included, so a class
                        // whose only @Test methods are non-public is left out.
                        if (m.getAnnotation(Test.class) != null) {
                            testClasses.add(aClass);
                            break;
                        }
                    }
                }
            } catch (Exception | LinkageError e) {
                // Catching LinkageError as well keeps classes that fail to link or initialize from
                // ending the scan; they are only logged.
                LOG.e("Unable to dynamically load class "+args[i]);
            }
        }

        if (testClasses.size()==0) {
            LOG.w("No test classes were loaded, exiting ...");
            // Exits with status 1 before touching the output directory when nothing is runnable.
            System.exit(1);
        }

        new JUnitRunner().run(outputDir, testClasses.toArray(new Class[testClasses.size()]));
    }

    public void run(final File outputDir, Class<?>... testClasses) {

        try {

            // delete any existing output files
            FileUtils.deleteDirectory(outputDir);

            Computer computer = new Computer();
            JUnitCore jUnitCore = new JUnitCore();
            // The Device returns the same outputDir that was just deleted; the listener deletes it
            // again at run start and recreates it at the end.
            jUnitCore.addListener(new JUnitRunListener(new JUnitRunListener.Device() {
                @Override
                public File getDirectory() {
                    return outputDir;
                }
            }));

            Result result = jUnitCore.run(computer, testClasses);

            int runCount = result.getRunCount();
            int failCount = result.getFailureCount();
            int ignoreCount = result.getIgnoreCount();

            LOG.d("Run count: "+runCount);
            LOG.d("Fail count: "+failCount);
            LOG.d("Ignore count: "+ignoreCount);

            LOG.d("Done");

            // Failure details go only to the debug log; the saved results come from the listener.
            if (failCount > 0) {
                for (Failure failure: result.getFailures()) {
                    LOG.d("Failure message: "+failure.getMessage());
                    LOG.d("Failure description: "+failure.getDescription());
                    LOG.d("Failure exception: "+failure.getException());
                    LOG.d("Failure trace: "+failure.getTrace());
                    LOG.d(failure.getTrace());
                }
            }
        } catch (Exception ex) {
            // Exceptions are printed and swallowed, so run returns normally to its caller.
            ex.printStackTrace();
        }


    }
}
