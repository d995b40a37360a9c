// Stand-in for the host server's class: an error with a code and a text.
package edu.uwf.exception;

public class GenericXcp extends Exception {

    private int _code;
    private String _information;

    public GenericXcp(String information) {
        this(0, information);
    }

    public GenericXcp(int code) {
        this(code, (String) null);
    }

    public GenericXcp(int code, String information) {
        super("code " + code + (information == null ? "" : ": " + information));
        _code = code;
        _information = information;
    }

    public GenericXcp(Throwable cause) {
        this(0, cause);
    }

    public GenericXcp(int code, Throwable cause) {
        this(code, String.valueOf(cause));
        initCause(cause);
    }

    public int getCode() {
        return _code;
    }

    public String getInformation() {
        return _information;
    }
}
