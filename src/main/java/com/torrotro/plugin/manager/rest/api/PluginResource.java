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
 * Both "plugin-manager" and "api/v1/plugin-manager" reach this resource. The {url} variable only
 * selects between them and no method reads it.
 */
@Path("/{url:plugin-manager|api/v1/plugin-manager}")
@Produces(MediaType.APPLICATION_JSON)
@PublicApi
public interface PluginResource {

    @GET
    @Path("list")
    @Produces({MediaType.APPLICATION_JSON})
    Response list();

    @GET
    @Path("repositories")
    @Produces({MediaType.APPLICATION_JSON})
    Response listRepositories();

    @GET
    @Path("repositories/{repositoryId}/list")
    @Produces({MediaType.APPLICATION_JSON})
    Response listRepository(@PathParam("repositoryId") String repositoryId);

    @POST
    @Path("repositories/{repositoryId}/install-or-update/{groupId}/{artifactId}/{version}")
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated
    Response installOrUpdateFromRepository(@PathParam("repositoryId") String repositoryId,
                                           @PathParam("groupId") String groupId,
                                           @PathParam("artifactId") String artifactId,
                                           @PathParam("version") String version);

    @POST
    @Path("repositories/{repositoryId}/install/{groupId}/{artifactId}/{version}")
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated(since = "23.3.0")
    Response installFromRepository(@PathParam("repositoryId") String repositoryId,
                                   @PathParam("groupId") String groupId,
                                   @PathParam("artifactId") String artifactId,
                                   @PathParam("version") String version);

    /**
     * Differs from the deprecated overload only by the trailing packaging segment. The segment
     * count keeps the two routes distinct.
     */
    @POST
    @Path("repositories/{repositoryId}/install/{groupId}/{artifactId}/{version}/{packaging}")
    @Produces({MediaType.APPLICATION_JSON})
    Response installFromRepository(@PathParam("repositoryId") String repositoryId,
                                   @PathParam("groupId") String groupId,
                                   @PathParam("artifactId") String artifactId,
                                   @PathParam("version") String version,
                                   @PathParam("packaging") String packaging);

    @POST
    @Path("repositories/{repositoryId}/update/{groupId}/{artifactId}")
    @Produces({MediaType.APPLICATION_JSON})
    @Deprecated(since = "23.3.0")
    Response updateFromRepository(@PathParam("repositoryId") String repositoryId,
                                  @PathParam("groupId") String groupId,
                                  @PathParam("artifactId") String artifactId);

    /**
     * Overload of the deprecated update that adds the packaging segment. It is routed apart by its
     * extra segment.
     */
    @POST
    @Path("repositories/{repositoryId}/update/{groupId}/{artifactId}/{packaging}")
    @Produces({MediaType.APPLICATION_JSON})
    Response updateFromRepository(@PathParam("repositoryId") String repositoryId,
                                  @PathParam("groupId") String groupId,
                                  @PathParam("artifactId") String artifactId,
                                  @PathParam("packaging") String packaging);

    /**
     * The multipart body is not bound to a parameter. It is read from the raw servlet request.
     */
    @POST
    @Path("install-or-update")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Deprecated
    Response installOrUpdate(@Context HttpServletRequest request,
                             @QueryParam("pluginId") String pluginId);

    @POST
    @Path("install")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    Response install(@Context HttpServletRequest request,
                     @QueryParam("pluginId") String pluginId);

    /**
     * Replaces the installed plugin named existingPluginName with the uploaded file registered as
     * newPluginId.
     */
    @POST
    @Path("update")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    Response update(@Context HttpServletRequest request,
                    @QueryParam("existingPluginName") String existingPluginName,
                    @QueryParam("newPluginId") String newPluginId);

    /**
     * The version group includes its leading slash and may be empty. "/delete/r/g/a/1.2.0" gives
     * "/1.2.0", and "/delete/r/g/a" gives "", so the version is optional in one route.
     */
    @DELETE
    @Path("/delete/{repositoryId}/{groupId}/{artifactId}{version:(/.*)?}")
    Response uninstall(@PathParam("repositoryId") String repositoryId,
                       @PathParam("groupId") String groupId,
                       @PathParam("artifactId") String artifactId,
                       @PathParam("version") String version);

    /**
     * The query is a single path segment, so it cannot carry an unencoded '/'.
     */
    @GET
    @Path("search/{query}")
    @Produces({MediaType.APPLICATION_JSON})
    Response search(@PathParam("query") String query);

    @POST
    @Path("repositories/{repositoryId}/update")
    Response updateRepository(@PathParam("repositoryId") String repositoryId);

    /**
     * The wildcard media type lets the response carry any image subtype.
     */
    @GET
    @Path("repositories/{repositoryId}/logo/{groupId}/{artifactId}")
    @Produces("image/*")
    Response getLogo(@PathParam("repositoryId") String repositoryId,
                     @PathParam("groupId") String groupId,
                     @PathParam("artifactId") String artifactId);
}
