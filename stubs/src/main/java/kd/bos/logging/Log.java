// Stand-in for the host platform: a logger writing "[LEVEL] Class - message" lines to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    /**
     * Fills the {} placeholders with the arguments in order. A trailing Throwable that no
     * placeholder took is printed as a stack trace after the line.
     */
    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        String text = String.valueOf(msg);
        int at;
        while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        Throwable t = null;
        if (args != null && args.length > used && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        synchronized (System.err) {
            System.err.println("[" + level + "] " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }
    }
}
