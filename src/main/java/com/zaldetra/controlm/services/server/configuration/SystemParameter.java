/*
 * The constant names are the keys looked up in the EM's parameter map, so their spelling must
 * match the EM's.
 */
package com.zaldetra.controlm.services.server.configuration;

/** The EM system parameters that this server reads. */
public enum SystemParameter {
    EnableExternalAlerts,
    EnableMcpServer,
    McpServerReadOnly
}
