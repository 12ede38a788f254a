/*
 * Holds only the version and type of a push, so the same text can be parsed cheaply first and then
 * parsed again as the class the type selects. Any other keys in the push are ignored here.
 */
package cn.valrano.shop.item;

/**
 * Header of a push message ({@code PrintOpera.setDataThree}): {@code {"version": "v1",
 * "type": "order"|"print_result", ...}}. It decides whether the push is then read as an
 * {@link OrderItem} or a {@link PrintItem}.
 */
public class PushItem {
    private String version;
    private String type;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
