/*
 * Maps the two envelope keys every merchant reply shares. It holds no data of its own, so each
 * reply can be read as this class alone or as one of its subclasses.
 */
package cn.valrano.shop.item;

/**
 * Common envelope of the merchant server's JSON replies:
 * {@code {"success": true|false, "message": "..."}}.
 * <p>
 * Parsed directly when only the outcome matters (GPRS printer test/add, printer title check,
 * main-printing-device / setting patches) and extended by the {@code *Result} classes that also
 * carry a {@code data} object. It must not declare {@code data} itself, since subclasses
 * (including the Kotlin {@code StsTokenResult}) declare their own.
 */
public class Result {
    /** "success": whether the request succeeded; false when the key is missing. */
    private boolean success;
    /** "message": the server's message, shown to the user on failure. */
    private String message;

    /**
     * Public and no-arg; the subclasses' implicit constructors call it.
     */
    public Result() {
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
