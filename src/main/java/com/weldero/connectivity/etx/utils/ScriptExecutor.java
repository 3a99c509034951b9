package com.weldero.connectivity.etx.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs administrator scripts (load balancing, user information) and returns what they print.
 * When the script cannot give an answer, one of the SCRIPT_* codes is returned instead.
 */
public final class ScriptExecutor {

    private static final Logger logger = LoggerFactory.getLogger(ScriptExecutor.class);

    public static final String SCRIPT_NOT_EXIST = "SCRIPT_NOT_EXIST";
    public static final String SCRIPT_ACCESS_DENIED = "SCRIPT_ACCESS_DENIED";
    public static final String SCRIPT_NO_RESPONSE = "SCRIPT_NO_RESPONSE";
    public static final String SCRIPT_INVALID = "SCRIPT_INVALID";

    private static final int TIMEOUT_SECONDS = 30;

    /** Which part of the output to return. */
    public enum OutputType {
        /** The first line. */
        first
    }

    /** What to return instead of a SCRIPT_* code or a failure. */
    public enum ErrorReturnType {
        /** An empty string. */
        empty
    }

    private ScriptExecutor() {
    }

    /** Runs a command line (split at white space) and returns the part of its output asked for. */
    public static String execute(String command, Map<String, String> env, OutputType outputType,
            ErrorReturnType errorReturnType) {
        String output = execute(command == null ? new String[0] : command.trim().split("\\s+"), env);
        if (output == null || isErrorCode(output)) {
            return "";
        }
        int eol = output.indexOf('\n');
        return outputType == OutputType.first && eol >= 0 ? output.substring(0, eol).trim() : output;
    }

    /**
     * Runs the command with env added to the environment and returns its trimmed standard output,
     * a SCRIPT_* code when the script is missing, not executable, invalid or silent for 30
     * seconds, or null when it cannot be started.
     */
    public static String execute(String[] command, Map<String, String> env) {
        if (command == null || command.length == 0 || command[0].trim().isEmpty()) {
            return SCRIPT_INVALID;
        }
        File script = new File(command[0]);
        if (!script.exists()) {
            return SCRIPT_NOT_EXIST;
        }
        if (!script.isFile()) {
            return SCRIPT_INVALID;
        }
        if (!script.canExecute()) {
            return SCRIPT_ACCESS_DENIED;
        }
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            if (env != null) {
                env.forEach((name, value) -> builder.environment().put(name, value == null ? "" : value));
            }
            Process process = builder.start();
            process.getOutputStream().close();
            List<String> lines = Collections.synchronizedList(new ArrayList<>());
            Thread out = new Thread(new ProcUtil.ChildLogger(process.getInputStream(), lines::add), "script-out");
            Thread err = new Thread(new ProcUtil.ChildLogger(process.getErrorStream(),
                    line -> logger.warn("{}: {}", command[0], line)), "script-err");
            out.start();
            err.start();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                logger.warn("Script {} gave no response in {} seconds", command[0], TIMEOUT_SECONDS);
                return SCRIPT_NO_RESPONSE;
            }
            out.join(TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
            logger.debug("Script {} exited with {}", command[0], process.exitValue());
            synchronized (lines) {
                return String.join("\n", lines).trim();
            }
        } catch (IOException e) {
            logger.error("Cannot run script {}: {}", command[0], e.getMessage());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    private static boolean isErrorCode(String output) {
        return SCRIPT_NOT_EXIST.equals(output) || SCRIPT_ACCESS_DENIED.equals(output)
                || SCRIPT_NO_RESPONSE.equals(output) || SCRIPT_INVALID.equals(output);
    }
}
