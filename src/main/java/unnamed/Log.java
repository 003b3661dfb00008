/*
 * Writes log lines to the console. Debug text goes to standard output. Warnings and errors get a
 * prefix and, when an exception is given, its class and message. They are then kept in a shared
 * static field as the latest message, printed to standard error and followed by the stack trace.
 */
package unnamed;

public final class Log {
    private static TextLabel lastMessage;
    public static void debug(String message) {
        System.out.println("DEBUG: "+message);
    }
    public static void warning(String message, Exception ex) {
        lastMessage = new TextLabel("WARNING: "+message+((ex==null)?"":(" EXCEPTION "+ex.getClass()+" with message "+ex.getMessage())));
        System.err.println(lastMessage);
        if(ex!=null) ex.printStackTrace();
    }
    public static void error(String message, Exception ex) {
        lastMessage = new TextLabel("ERROR: "+message+((ex==null)?"":(" EXCEPTION "+ex.getClass()+" with message "+ex.getMessage())));
        System.err.println(lastMessage);
        if(ex!=null) ex.printStackTrace();
    }

}
