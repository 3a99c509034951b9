package com.weldero.connectivity.etx.utils;

import com.weldero.connectivity.etx.config.EtxCorePlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes of the host: this one, others by pid, and the output of child processes.
 */
public final class ProcUtil {

    private static final Logger logger = LoggerFactory.getLogger(ProcUtil.class);

    private ProcUtil() {
    }

    public static int getPID() {
        return (int) ProcessHandle.current().pid();
    }

    public static boolean isProcessRunning(int pid) throws IOException, InterruptedException {
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        return handle.isPresent() && handle.get().isAlive();
    }

    public static boolean kill(Integer pid, int signal) {
        return pid != null && kill(pid.intValue(), signal);
    }

    /**
     * Sends the signal (2 SIGINT, 3 SIGQUIT, 9 SIGKILL, 15 SIGTERM) with the kill command. On
     * Windows the process is ended, forcibly for 9.
     */
    public static boolean kill(int pid, int signal) {
        if (EtxCorePlatform.isWindows()) {
            Optional<ProcessHandle> handle = ProcessHandle.of(pid);
            return handle.isPresent() && (signal == 9 ? handle.get().destroyForcibly() : handle.get().destroy());
        }
        try {
            Process process = new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).redirectErrorStream(true).start();
            process.getInputStream().transferTo(OutputStream.nullOutputStream());
            return process.waitFor() == 0;
        } catch (IOException e) {
            logger.warn("Cannot send signal {} to PID {}: {}", signal, pid, e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Whether nothing listens on the TCP port, on any local address. */
    public static boolean isTcpPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Passes each line a child process writes to a consumer, until the stream ends. */
    public static class ChildLogger implements Runnable {

        private final InputStream input;
        private final Consumer<String> consumer;

        public ChildLogger(InputStream input, Consumer<String> consumer) {
            this.input = input;
            this.consumer = consumer;
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    consumer.accept(line);
                }
            } catch (IOException e) {
                logger.debug("Child output closed: {}", e.getMessage());
            }
        }
    }
}
