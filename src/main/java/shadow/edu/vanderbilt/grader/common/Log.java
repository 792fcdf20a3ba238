package shadow.edu.vanderbilt.grader.common;

/**
 * Minimal logger that prints one line per message with its level and the logging class's name.
 */
public class Log {

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLogger(Class<?> aClass) {
        return new Log(aClass.getSimpleName());
    }

    public void d(String msg) {
        System.out.println("D/" + name + ": " + msg);
    }

    public void w(String msg) {
        System.err.println("W/" + name + ": " + msg);
    }

    public void e(String msg) {
        System.err.println("E/" + name + ": " + msg);
    }
}
