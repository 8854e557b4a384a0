/*
 * Builds and runs the HTTP service. The configuration file is loaded, the plugins folder is
 * created if it is missing, and both go to one PluginResourceImpl, which is registered with Jersey
 * next to ErrorMapper. The Jersey servlet is mounted on every path of a Jetty context, with
 * multipart parsing turned on so that uploads reach the resource.
 */
package com.torrotro.plugin.manager;

import com.torrotro.plugin.manager.config.PluginManagerPropertiesImpl;
import com.torrotro.plugin.manager.rest.PluginResourceImpl;

import jakarta.servlet.MultipartConfigElement;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Starts the plugin manager: reads the configuration file and serves the plugin resource with
 * Jersey in embedded Jetty. Arguments: configuration file (conf/plugin-manager.yaml), plugins
 * folder (plugins) and port (8080).
 */
public class PluginManagerApplication {
    public static void main(String[] args) throws Exception {
        // Arguments default by position, so a port can only be given after a configuration file
        // and a folder. A port that is not numeric throws NumberFormatException. join keeps the
        // main thread waiting until the server stops.
        start(args.length > 0 ? args[0] : "conf/plugin-manager.yaml", args.length > 1 ? args[1] : "plugins",
                args.length > 2 ? Integer.parseInt(args[2]) : 8080).join();
    }

    public static Server start(String configFile, String pluginsFolder, int port) throws Exception {
        // The configuration is loaded before Jetty starts, so an unreadable file makes start throw
        // and nothing listens.
        ResourceConfig resources = new ResourceConfig().register(ErrorMapper.class).register(new PluginResourceImpl(
                PluginManagerPropertiesImpl.load(new File(configFile)), Files.createDirectories(Path.of(pluginsFolder))));
        ServletHolder holder = new ServletHolder(new ServletContainer(resources));
        // Without a multipart configuration the servlet cannot parse uploads with getParts.
        // Uploaded parts are buffered under java.io.tmpdir.
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(holder, "/*");
        // Port 0 takes a free port; callers read the actual one back through getURI.
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * Answers each failure with its status and its message in JSON.
     */
    public static class ErrorMapper implements ExceptionMapper<Exception> {
        @Override
        public Response toResponse(Exception exception) {
            // WebApplicationExceptions such as NotFoundException keep their own status. Every
            // other exception becomes 500, including the IllegalStateException that wraps I/O
            // failures. String.valueOf turns a null message into the text null instead of failing.
            return Response.status(exception instanceof WebApplicationException e ? e.getResponse().getStatus() : 500)
                    .entity(Map.of("error", String.valueOf(exception.getMessage())))
                    .type(MediaType.APPLICATION_JSON).build();
        }
    }
}
