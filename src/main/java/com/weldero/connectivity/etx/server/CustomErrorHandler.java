/*
 * Jetty error handler that writes the webapp's error.html as the body of 404 responses and leaves
 * every other status to Jetty's default error handling.
 */
package com.weldero.connectivity.etx.server;

import com.weldero.connectivity.etx.config.ServerDir;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;

public class CustomErrorHandler extends ErrorHandler {

    @Override
    public void doError(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The status is already set on the response before Jetty dispatches here, so it chooses
        // between the custom page and the default one.
        int status = response.getStatus();
        switch (status) {
        case HttpServletResponse.SC_NOT_FOUND:
            showErrorPage(response);
            break;
        default:
            super.doError(target, baseRequest, request, response);
            break;
        }
    }

    /**
     * Copies the file line by line into the response writer. A failed file read is swallowed, so
     * the response is still flushed with whatever was written, which may be an empty body. Writer
     * failures are swallowed as well, so a 404 never throws from here.
     */
    private void showErrorPage(HttpServletResponse response) {
        try {
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            String filePath = ServerDir.getWebappPath("/error.html");
            try (Stream<String> stream = Files.lines(Paths.get(filePath), StandardCharsets.UTF_8)) {
                stream.forEach(s -> out.println(s));
            } catch (IOException e) {
            }
            response.flushBuffer();
        } catch (IOException e) {
        }
    }

}
