/*
 * Runs an external command in a given working directory and returns its exit code. Stdout and
 * stderr are each drained on their own single-thread executor and echoed only in debug mode. The
 * process gets up to 60 seconds before it is forcibly killed, and any failure from starting,
 * waiting or reading the exit value is rethrown as a RuntimeException.
 */
package lorlerix.analysis.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class CommandLineProcess {

    private static final int PROCESS_TIMEOUTS_SECONDS = 60;
    private ProcessBuilder processBuilder;
    private boolean debug = false;
    /**
     * Delegates to the two-argument constructor and then turns on echoing of output lines.
     */
    public CommandLineProcess(String rootDirectory, String[] args, boolean debug) {
        this(rootDirectory, args);
        this.debug = debug;
    }

    public CommandLineProcess(String rootDirectory, String[] args) {
        File workingDirectory = new File(rootDirectory);
        processBuilder = new ProcessBuilder(args).directory(workingDirectory);
    }

    public int execute() {
        try {
            // Both streams are drained right after start, because a child that fills an unread
            // pipe buffer can block and then hit the timeout.
            Process process = processBuilder.start();
            String fullProcess = processBuilder.command().stream().collect(Collectors.joining(" "));
            readLinesAsync(process.getInputStream(), fullProcess);
            readLinesAsync(process.getErrorStream(), fullProcess);
            // If the timeout elapses, the process is killed; exitValue throws while it is still
            // ending, which surfaces as the RuntimeException below.
            if (!process.waitFor(PROCESS_TIMEOUTS_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            return process.exitValue();

        } catch (Exception e) {
            throw new RuntimeException("Failed executing process", e);
        }
    }

    /**
     * An IOException thrown inside the task is stored in the discarded Future, so the caller of
     * execute never sees it.
     */
    private void readLinesAsync(InputStream inputStream, String process) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    try {
                        while ((line = reader.readLine()) != null) {
                            if(debug) {
                                System.out.println(line);
                            }
                        }
                    } catch (IOException e) {
                        throw new RuntimeException("Failed executing process", e);
                    }
                });
        // Lets the idle thread end once the task is done, so it does not keep the JVM alive.
        executor.shutdown();
    }
}
