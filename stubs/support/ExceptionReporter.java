package support;

/**
 * Stand-in for the host app's crash reporter, which the library hands every throwable it catches:
 * this one prints it to standard error.
 */
public class ExceptionReporter {

    public static void report(Throwable e) {
        e.printStackTrace();
    }
}
