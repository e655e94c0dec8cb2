/*
 * Caches the EM's system parameter map. The map is filled on first use and reloaded whenever a
 * caller asks for a fresh value. Reads go through the pool's server client, so they hold no
 * request connection. A failure to read becomes an ApiException; isEnabled turns such a failure
 * into false.
 */
package com.zaldetra.controlm.services.server.configuration;

import com.zaldetra.controlm.services.server.comm.thrift.ThriftSessionPool;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * The EM's system parameters, read on the server's own EM connection, so a null request or one
 * with no credential works as well.
 */
@Service
public class SystemParametersService {
    private static final Logger log = LoggerFactory.getLogger(SystemParametersService.class);

    /**
     * Null until the first read; volatile so a map reloaded on one thread is seen by the others.
     */
    private volatile Map<String, String> parameters;

    public void init(HttpServletRequest request) throws ApiException {
        parameters = read();
    }

    /** The value, afresh from the EM when eventAffected is true, or empty when the EM has none. */
    public Optional<String> find(SystemParameter param, HttpServletRequest request, boolean eventAffected) throws ApiException {
        // Reloads on every event-affected call, and once when nothing has been read yet.
        if (eventAffected || parameters == null) {
            init(request);
        }
        // A parameter missing from the map gives an empty Optional rather than an error.
        return Optional.ofNullable(parameters.get(param.name()));
    }

    public String get(SystemParameter param, HttpServletRequest request, boolean eventAffected) throws ApiException {
        return find(param, request, eventAffected).orElse(null);
    }

    /** True for "true" in any case; false also when the EM can't be read. */
    public boolean isEnabled(SystemParameter param, HttpServletRequest request) {
        try {
            // Example: "TRUE" gives true, while "yes" or a missing value gives false, because
            // parseBoolean accepts only "true" in any case and returns false for null. Always
            // reads afresh from the EM.
            return Boolean.parseBoolean(get(param, request, true));
        } catch (ApiException e) {
            log.warn("Cannot read system parameter {}: {}", param, e.getMessage());
            return false;
        }
    }

    private Map<String, String> read() throws ApiException {
        try {
            // Needs the pool to be built already; getInstance returns null before then.
            return ThriftSessionPool.getInstance().getServerClient().getSystemParameters();
        } catch (RuntimeException e) {
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Cannot read the EM system parameters: " + e.getMessage());
        }
    }
}
