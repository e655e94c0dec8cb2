/*
 * JAXB root element PlatformsVerify, which binds every PlatformVerifier child, in document order,
 * to a list.
 */
package com.zaldetra.controlm.services.server.ProvisionApi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/** The platform verify file (data/AutoDeploy/PlatformsVerify.xml): its platform verifiers in file order. */
@XmlRootElement(name = "PlatformsVerify")
@XmlAccessorType(XmlAccessType.FIELD)
public class PlatformVerifyCollection {
    @XmlElement(name = "PlatformVerifier")
    private List<PlatformVerifier> platformVerifier = new ArrayList<>();

    public List<PlatformVerifier> getPlatformVerifier() {
        return platformVerifier;
    }
}
