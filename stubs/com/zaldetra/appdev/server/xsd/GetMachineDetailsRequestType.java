// Stand-in for the EM's XML request type GetMachineDetails: the machines of a type, by name
// (an empty name asks for all of them).
package com.zaldetra.appdev.server.xsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetMachineDetailsRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetMachineDetailsRequestType {
    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
