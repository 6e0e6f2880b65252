package lorlerix.analysis.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public class LoggerQueueSingleton {
    private static final LoggerQueueSingleton INSTANCE = new LoggerQueueSingleton();

    /**
     * One queue and one daemon thread, so messages are written in order and never keep the JVM alive.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "LoggerQueue");
        thread.setDaemon(true);
        return thread;
    });

    public static LoggerQueueSingleton getInstance() {
        return INSTANCE;
    }

    public void error(MessageCode code, String prefix, String message, Class<?> source) {
        queue.execute(() -> Logger.getLogger(source.getName()).severe(code + " " + prefix + message));
    }
}
