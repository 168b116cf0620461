package kd.hr.homs.formplugin.web;

import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import host.Host;
import host.Runner;

/**
 * Plays a runner script on a fresh host, as the README's start command does, and returns what
 * the host printed (the echoed commands left out). Data files are named from the project root.
 */
public final class HostScript {

    private HostScript() {
    }

    public static List<String> run(String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reset so each script starts on a fresh host and nothing stored by an earlier test leaks
        // in.
        Host.reset();
        try {
            Host.setOut(new PrintStream(bytes, true, "UTF-8"));
            for (String line : lines) {
                // Relative data file names resolve against the working directory, which is the
                // project root.
                Runner.execute(line, Paths.get("").toAbsolutePath());
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } finally {
            // Runs even when a command throws, so later output goes to the console again.
            Host.setOut(System.out);
        }
        // \R splits on any line break. Lines starting "> " are the echoed commands. Test indexes
        // therefore count only printed lines.
        List<String> output = Arrays.stream(new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("\\R"))
                .filter(line -> !line.startsWith("> ") && !line.isEmpty()).collect(Collectors.toList());
        // Any "exception:" line fails the run, and the message holds the whole output.
        assertFalse(String.join("\n", output), output.stream().anyMatch(line -> line.startsWith("exception:")));
        return output;
    }
}
