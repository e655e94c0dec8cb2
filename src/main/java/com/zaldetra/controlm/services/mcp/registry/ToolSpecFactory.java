/*
 * Turns the request mappings of the application's own Spring MVC controllers into MCP tool
 * descriptions. createToolSpecs walks every handler method registered with the handler mapping and
 * keeps those whose controller is in the API package and whose path lies outside /mcp/. For each
 * one, createToolSpec reads the annotated method parameters, the HTTP method and the first path
 * pattern. toolsetOf derives the toolset name that the exposed-toolset filter later matches on.
 * Nothing is cached: each call rescans the mappings.
 */
package com.zaldetra.controlm.services.mcp.registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Builds one MCP tool spec per operation of this server's own REST API: the request mappings of
 * the io.swagger.api controllers, the /mcp routes left out.
 */
@Component
public class ToolSpecFactory {

    /**
     * Only controllers declared directly in this package count; classes in its subpackages do not
     * match the equals test.
     */
    private static final String API_PACKAGE = "io.swagger.api";

    /**
     * One API operation as a tool: the parameters a call may pass (path variables and query
     * parameters), those it must pass, and whether it takes a JSON body (argument "body").
     */
    public record ToolSpec(String name, String toolset, String httpMethod, String path,
                           List<String> params, List<String> required, boolean hasBody) {

        /** A GET only reads. */
        public boolean readOnly() {
            return "GET".equals(httpMethod);
        }
    }

    private final RequestMappingHandlerMapping handlerMapping;

    public ToolSpecFactory(@Qualifier("requestMappingHandlerMapping") RequestMappingHandlerMapping handlerMapping) {
        this.handlerMapping = handlerMapping;
    }

    /** The specs of the API's operations by name (the handler method's name). */
    public Map<String, ToolSpec> createToolSpecs() {
        Map<String, ToolSpec> specs = new TreeMap<>();
        for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : handlerMapping.getHandlerMethods().entrySet()) {
            // Only the first path pattern of a mapping is used, so a handler mapped to several
            // paths yields one tool for its first path only.
            String path = entry.getKey().getPatternValues().iterator().next();
            if (entry.getValue().getBeanType().getPackageName().equals(API_PACKAGE) && !path.startsWith("/mcp/")) {
                ToolSpec spec = createToolSpec(entry.getKey(), entry.getValue(), path);
                // Keyed by the Java method name, so two handlers with the same name in different
                // controllers collide and the one visited last wins; the TreeMap keeps the tools
                // in alphabetical order.
                specs.put(spec.name(), spec);
            }
        }
        return specs;
    }

    private static ToolSpec createToolSpec(RequestMappingInfo info, HandlerMethod method, String path) {
        List<String> params = new ArrayList<>();
        List<String> required = new ArrayList<>();
        boolean hasBody = false;
        for (MethodParameter parameter : method.getMethodParameters()) {
            // Name discovery must be initialised before getParameterName can return the declared
            // Java parameter name, which is the fallback below.
            parameter.initParameterNameDiscovery(new DefaultParameterNameDiscoverer());
            RequestParam query = parameter.getParameterAnnotation(RequestParam.class);
            PathVariable variable = parameter.getParameterAnnotation(PathVariable.class);
            RequestBody body = parameter.getParameterAnnotation(RequestBody.class);
            if (query != null || variable != null) {
                String name = query != null ? query.name() : variable.name();
                // An annotation that gives no name falls back to the method parameter's own name.
                name = name.isEmpty() ? parameter.getParameterName() : name;
                params.add(name);
                // Both annotations default to required, so a parameter is optional only when its
                // annotation says required = false.
                if (query != null ? query.required() : variable.required()) {
                    required.add(name);
                }
            } else if (body != null) {
                hasBody = true;
                if (body.required()) {
                    required.add("body");
                }
            }
        }
        // A mapping that declares no HTTP method is treated as GET, which also makes the tool
        // count as read-only.
        String httpMethod = info.getMethodsCondition().getMethods().stream()
                .findFirst().map(RequestMethod::name).orElse("GET");
        return new ToolSpec(method.getMethod().getName(), toolsetOf(path), httpMethod, path, params, required, hasBody);
    }

    /**
     * The lowerCamel join of the path's first two segments: /usage/report gives usageReport,
     * /run/alerts/stream/open gives runAlerts.
     */
    public static String toolsetOf(String path) {
        StringBuilder toolset = new StringBuilder();
        // Example: "/config/{server-name}/x" keeps the segments "config" and "{server-name}",
        // which split into config, server and name (the empty pieces are dropped), giving
        // configServerName; "/" gives an empty string.
        Arrays.stream(path.split("/")).filter(segment -> !segment.isEmpty()).limit(2)
                .flatMap(segment -> Arrays.stream(segment.split("[^A-Za-z0-9]+")))
                .filter(word -> !word.isEmpty())
                .forEach(word -> toolset.append(toolset.isEmpty() ? StringUtils.uncapitalize(word) : StringUtils.capitalize(word)));
        return toolset.toString();
    }
}
