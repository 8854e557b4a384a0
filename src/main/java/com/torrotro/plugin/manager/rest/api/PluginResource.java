package com.torrotro.plugin.manager.rest.api;

import com.torrotro.xlplatform.documentation.PublicApi;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * API for plugin management
 *
 * Both "plugin-manager" and "api/v1/plugin-manager" reach this resource. The {url} variable only
 * selects between them and no method reads it.
 */
@Path("/{url:plugin-manager|api/v1/plugin-manager}")
@Produces(MediaType.APPLICATION_JSON)
@PublicApi
@SuppressWarnings("RSReferenceInspection")
public interface PluginResource {

    /**
     * Every endpoint in this interface, including this one, answers under two prefixes. The
     * class-level path template matches either plugin-manager or api/v1/plugin-manager, so
     * changing that regex moves or drops one address for all of them. Responses are JSON, both
     * here and at the class level. getLogo is the exception: it overrides this with an image type.
     */
    @GET
    @Path("list")
    @Produces({MediaType.APPLICATION_JSON})
    Response list();

    /**
     * The repositoryId taken by the endpoints below is bound to a single path segment. An id that
     * contains a slash therefore cannot be reached through them.
     */
    @GET
    @Path("repositories")
    @Produces({MediaType.APPLICATION_JSON})
    Response listRepositories();

    /**
     * Several routes share the repositories/{repositoryId} prefix, and only the HTTP method and
     * the segment count keep them apart. GET .../list lists a repository. POST .../update with
     * nothing after it updates the repository itself. POST .../update/{groupId}/{artifactId}
     * updates a plugin, with or without a trailing packaging segment. Install likewise has a
     * deprecated form without packaging and a current form with it. Removing a shorter form breaks
     * clients that still omit packaging. Adding a route of the same shape and method makes
     * matching ambiguous.
     */
    @GET
    @Path("repositories/{repositoryId}/list")
    @Produces({MediaType.APPLICATION_JSON})
    Response listRepository(@PathParam("repositoryId") String repositoryId);

    /**
     * Install or update a plugin from a remote repository
     *
     * @param repositoryId Nexus repository ID
     * @param groupId      Maven group ID
     * @param artifactId   Maven artifact ID
     * @param version      Version of the artifact
     * @deprecated Use {@link #installFromRepository(String, String, String, String)} or {@link #updateFromRepository(String, String, String)} instead
     */
    @POST
    @Path("repositories/{repositoryId}/install-or-update/{groupId}/{artifactId}/{version}")
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated
    Response installOrUpdateFromRepository(@PathParam("repositoryId") String repositoryId,
                                           @PathParam("groupId") String groupId,
                                           @PathParam("artifactId") String artifactId,
                                           @PathParam("version") String version);

    /**
     * Install a plugin from a remote repository
     *
     * @param repositoryId Nexus repository ID
     * @param groupId      Maven group ID
     * @param artifactId   Maven artifact ID
     * @param version      Version of the artifact
     * @return {@link Response}
     * @deprecated Use {@link #installFromRepository(String, String, String, String, String)} instead
     */
    @POST
    @Path("repositories/{repositoryId}/install/{groupId}/{artifactId}/{version}")
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated(since = "23.3.0")
    Response installFromRepository(@PathParam("repositoryId") String repositoryId,
                                   @PathParam("groupId") String groupId,
                                   @PathParam("artifactId") String artifactId,
                                   @PathParam("version") String version);

    /**
     * Install a plugin from a remote repository
     *
     * Differs from the deprecated overload only by the trailing packaging segment. The segment
     * count keeps the two routes distinct.
     *
     * @param repositoryId Nexus repository ID
     * @param groupId      Maven group ID
     * @param artifactId   Maven artifact ID
     * @param version      Version of the artifact
     * @param packaging    Type of the artifact
     * @return {@link Response}
     */
    @POST
    @Path("repositories/{repositoryId}/install/{groupId}/{artifactId}/{version}/{packaging}")
    @Produces({MediaType.APPLICATION_JSON})
    Response installFromRepository(@PathParam("repositoryId") String repositoryId,
                                   @PathParam("groupId") String groupId,
                                   @PathParam("artifactId") String artifactId,
                                   @PathParam("version") String version,
                                   @PathParam("packaging") String packaging);

    /**
     * Update a plugin from a remote repository
     *
     * @param repositoryId Nexus repository ID
     * @param groupId      Maven group ID
     * @param artifactId   Maven artifact ID
     * @return {@link Response}
     * @deprecated Use {@link #updateFromRepository(String, String, String, String)} instead
     */
    @POST
    @Path("repositories/{repositoryId}/update/{groupId}/{artifactId}")
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated(since = "23.3.0")
    Response updateFromRepository(@PathParam("repositoryId") String repositoryId,
                                  @PathParam("groupId") String groupId,
                                  @PathParam("artifactId") String artifactId);

    /**
     * Update a plugin from a remote repository
     *
     * Overload of the deprecated update that adds the packaging segment. It is routed apart by its
     * extra segment.
     *
     * @param repositoryId Nexus repository ID
     * @param groupId      Maven group ID
     * @param artifactId   Maven artifact ID
     * @param packaging    Type of the plugin
     * @return {@link Response}
     */
    @POST
    @Path("repositories/{repositoryId}/update/{groupId}/{artifactId}/{packaging}")
    @Produces({MediaType.APPLICATION_JSON})
    Response updateFromRepository(@PathParam("repositoryId") String repositoryId,
                                  @PathParam("groupId") String groupId,
                                  @PathParam("artifactId") String artifactId,
                                  @PathParam("packaging") String packaging);

    /**
     * Install or update a plugin from the file uploaded in the request
     *
     * The multipart body is not bound to a parameter. It is read from the raw servlet request.
     *
     * @param request  HttpServletRequest to get file from
     * @param pluginId Plugin ID to be installed/updated
     * @deprecated see {@link #install(HttpServletRequest, String)} and ({@link #update(HttpServletRequest, String, String)}
     */
    @POST
    @Path("install-or-update")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Deprecated
    Response installOrUpdate(@Context HttpServletRequest request,
                             @QueryParam("pluginId") String pluginId);

    /**
     * Install the file uploaded in the request
     *
     * @param request  HttpServletRequest to get file from
     * @param pluginId Plugin ID to be installed
     */
    @POST
    @Path("install")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    Response install(@Context HttpServletRequest request,
                     @QueryParam("pluginId") String pluginId);

    /**
     * Update the file uploaded in the request
     *
     * Replaces the installed plugin named existingPluginName with the uploaded file registered as
     * newPluginId.
     *
     * @param request            HttpServletRequest to get file from
     * @param newPluginId        The new plugin ID that will replace the existing plugin
     * @param existingPluginName The name of the existing plugin
     */
    @POST
    @Path("update")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    Response update(@Context HttpServletRequest request,
                    @QueryParam("existingPluginName") String existingPluginName,
                    @QueryParam("newPluginId") String newPluginId);

    /**
     * Uninstall a plugin
     *
     * The version group includes its leading slash and may be empty. "/delete/r/g/a/1.2.0" gives
     * "/1.2.0", and "/delete/r/g/a" gives "", so the version is optional in one route.
     *
     * @param repositoryId Nexus repository ID
     * @param groupId      Maven group ID
     * @param artifactId   Maven artifact ID
     * @param version      Version of the artifact
     * @return {@link Response}
     */
    @DELETE
    @Path("/delete/{repositoryId}/{groupId}/{artifactId}{version:(/.*)?}")
    Response uninstall(@PathParam("repositoryId") String repositoryId,
                       @PathParam("groupId") String groupId,
                       @PathParam("artifactId") String artifactId,
                       @PathParam("version") String version);

    /**
     * Search for a plugin
     *
     * The query is a single path segment, so it cannot carry an unencoded '/'.
     *
     * @param query Search query
     * @return {@link Response}
     */
    @GET
    @Path("search/{query}")
    @Produces({MediaType.APPLICATION_JSON})
    Response search(@PathParam("query") String query);

    /**
     * Update a repository.
     *
     * @param repositoryId The repository name in the Plugin Manager config.
     * @return {@link Response}
     */
    @POST
    @Path("repositories/{repositoryId}/update")
    Response updateRepository(@PathParam("repositoryId") String repositoryId);

    /**
     * Retrieve a plugin logo.
     *
     * The wildcard media type lets the response carry any image subtype.
     *
     * @param groupId Plugin group ID metadata
     * @param artifactId Plugin artifact ID metadata
     * @return {@link Response}
     */
    @GET
    @Path("repositories/{repositoryId}/logo/{groupId}/{artifactId}")
    @Produces("image/*")
    Response getLogo(@PathParam("repositoryId") String repositoryId,
                     @PathParam("groupId") String groupId,
                     @PathParam("artifactId") String artifactId);
}
