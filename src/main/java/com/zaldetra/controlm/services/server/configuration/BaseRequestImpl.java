package com.zaldetra.controlm.services.server.configuration;

/** The base of the request handlers' implementations. */
public abstract class BaseRequestImpl {
}
