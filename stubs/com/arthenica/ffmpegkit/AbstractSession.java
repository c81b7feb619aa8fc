/*
 * Stand-in for ffmpeg-kit (not served; its Android libraries can't load here): a session runs
 * Debian's ffmpeg or ffprobe with the session's argument array, in its own process, and keeps
 * what the run gave: the exit code, the logs (stdout and stderr as they came), state and duration.
 */
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AbstractSession {

    /** Sessions run here, off the caller's thread; each callback runs after its process ends. */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ffmpeg-kit-session");
        thread.setDaemon(true);
        return thread;
    });

    private final String program;
    private final String[] arguments;
    private final ByteArrayOutputStream logs = new ByteArrayOutputStream();
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;
    private volatile long startTime;
    private volatile long endTime;
    private Process process;
    private boolean cancelled;

    AbstractSession(String program, String[] arguments) {
        this.program = program;
        this.arguments = arguments;
    }

    /** Runs the process to its end; called on an executor thread. */
    void execute() {
        startTime = System.currentTimeMillis();
        state = SessionState.RUNNING;
        try {
            List<String> command = new ArrayList<>();
            command.add(program);
            command.addAll(Arrays.asList(arguments));
            ProcessBuilder builder = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
            Process started;
            synchronized (this) {
                if (cancelled) {
                    returnCode = new ReturnCode(ReturnCode.CANCEL);
                    state = SessionState.COMPLETED;
                    return;
                }
                started = process = builder.start();
            }
            try (InputStream in = started.getInputStream()) {
                byte[] buffer = new byte[8192];
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (logs) {
                        logs.write(buffer, 0, n);
                    }
                    for (int i = 0; i < n; i++) {
                        if (buffer[i] == '\n' || buffer[i] == '\r') {
                            onLine(line.toString(StandardCharsets.UTF_8));
                            line.reset();
                        } else {
                            line.write(buffer[i]);
                        }
                    }
                }
                onLine(line.toString(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // cancel() closes the stream under the reader; only then is this expected
                if (!isCancelled()) {
                    throw e;
                }
            }
            int exitCode = started.waitFor();
            synchronized (this) {
                returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitCode);
            }
            state = SessionState.COMPLETED;
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
            state = SessionState.FAILED;
        } finally {
            endTime = System.currentTimeMillis();
        }
    }

    /** Called with each line the process prints, as it prints it. */
    void onLine(String line) {
    }

    /** Ends the running process; its return code becomes CANCEL. A finished session stays as it is. */
    public synchronized void cancel() {
        if (state == SessionState.COMPLETED || state == SessionState.FAILED) {
            return;
        }
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getLogsAsString() {
        synchronized (logs) {
            return logs.toString(StandardCharsets.UTF_8);
        }
    }

    public String getOutput() {
        return getLogsAsString();
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }

    /** Milliseconds from start to end of the run (so far, while it runs). */
    public long getDuration() {
        if (startTime == 0) {
            return 0;
        }
        return (endTime == 0 ? System.currentTimeMillis() : endTime) - startTime;
    }

    public String getCommand() {
        return FFmpegKitConfig.argumentsToString(arguments);
    }
}
