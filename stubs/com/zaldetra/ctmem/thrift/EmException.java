// Stand-in for the EM's Thrift exception: an HTTP-like status code and the EM's message.
package com.zaldetra.ctmem.thrift;

public class EmException extends Exception {
    private final int code;

    public EmException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
