// Stand-in for the EM's XML type that lists the machine details of a GetMachineDetails answer.
package com.zaldetra.appdev.server.xsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class MachinesDetailsType {
    private List<MachineDetailsType> machineDetails = new ArrayList<>();

    public List<MachineDetailsType> getMachineDetails() {
        return machineDetails;
    }
}
