// Stand-in for the EM's XML type MachineDetails: one machine's alias, OS type and CPU
// architecture.
package com.zaldetra.appdev.server.xsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class MachineDetailsType {
    private String alias;
    private String osType;
    private String cpuArch;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getOSType() {
        return osType;
    }

    public void setOSType(String osType) {
        this.osType = osType;
    }

    public String getCPUArch() {
        return cpuArch;
    }

    public void setCPUArch(String cpuArch) {
        this.cpuArch = cpuArch;
    }
}
