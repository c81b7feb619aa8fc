/*
 * Stand-in for ffmpeg-kit's FFmpegKitConfig: log level, the version of Debian's ffmpeg, and the
 * splitting and joining of command lines.
 */
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class FFmpegKitConfig {

    private FFmpegKitConfig() {
    }

    public static void setLogLevel(Level level) {
        // every session keeps all that ffmpeg prints; the level filters nothing here
    }

    /** The version that `ffmpeg -version` reports, e.g. "5.1.6-0+deb12u1"; null if ffmpeg can't run. */
    public static String getFFmpegVersion() {
        try {
            Process process = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start();
            String firstLine;
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                firstLine = reader.readLine();
                while (reader.readLine() != null) {
                    // drain
                }
            }
            process.waitFor();
            String prefix = "ffmpeg version ";
            if (firstLine == null || !firstLine.startsWith(prefix)) {
                return null;
            }
            String rest = firstLine.substring(prefix.length());
            int space = rest.indexOf(' ');
            return space < 0 ? rest : rest.substring(0, space);
        } catch (Exception e) {
            return null;
        }
    }

    public static String argumentsToString(String[] arguments) {
        return arguments == null ? "null" : String.join(" ", arguments);
    }

    /** Splits a command line at spaces; single or double quotes keep their content as one argument. */
    public static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (c == ' ' || c == '\t') {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }
}
