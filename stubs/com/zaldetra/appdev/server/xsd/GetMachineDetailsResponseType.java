// Stand-in for the EM's XML response type of GetMachineDetails.
package com.zaldetra.appdev.server.xsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetMachineDetailsResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetMachineDetailsResponseType {
    private MachinesDetailsType machinesDetails = new MachinesDetailsType();

    public MachinesDetailsType getMachinesDetails() {
        return machinesDetails;
    }
}
