/*
 * Turns a JAXB-bound EM request object into XML and sends it over the request's EM client. It then
 * parses the XML reply into the matching response object. The response class is found from the
 * request class's name, so each request type needs a response type of the same name in the same
 * package. The EM version call also goes through the request's client.
 */
package com.zaldetra.controlm.services.server.comm.cms;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.IClientFactory;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.StringReader;
import java.io.StringWriter;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/** Sends the EM's XML requests: an XxxRequestType is answered by its XxxResponseType. */
@Service
public class CmsApi {
    private final IClientFactory clientFactory;

    public CmsApi(IClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    public String getEmVersion(HttpServletRequest request) throws ApiException {
        // Uses the request's client, which the pool then holds for this request until
        // releaseClient.
        return clientFactory.getClientInstance(request).getEmVersion();
    }

    /** Sends the request with the given token (the request's credential when null) and returns the EM's response. */
    public Object invokeRequest(Object emRequest, HttpServletRequest request, String token, Annotation annotation) throws ApiException {
        try {
            // Example: com.x.FooRequestType gives com.x.FooResponseType; replace changes every
            // "RequestType" in the full name, package included.
            Class<?> responseType = Class.forName(emRequest.getClass().getName().replace("RequestType", "ResponseType"));
            // One context knows both classes, so it can marshal the request and unmarshal the
            // reply.
            JAXBContext context = JAXBContext.newInstance(emRequest.getClass(), responseType);
            StringWriter requestXml = new StringWriter();
            context.createMarshaller().marshal(emRequest, requestXml);
            String responseXml = clientFactory.getClientInstance(request).invokeCmsRequest(requestXml.toString(), token, request);
            return context.createUnmarshaller().unmarshal(new StringReader(responseXml));
        } catch (ClassNotFoundException | JAXBException e) {
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "EM request failed: " + e.getMessage());
        }
    }
}
