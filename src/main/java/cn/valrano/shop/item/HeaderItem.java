/*
 * Plain bean of device details, all strings, gathered into one object for the web page.
 */
package cn.valrano.shop.item;

/**
 * Device information handed to the web page by {@code BaseActivity.getDeviceInfo()}, serialized
 * with {@code JsonUtils.beanToJson}: {@code {"app_version", "model", "getui_client_id",
 * "platform", "uuid", "umeng_client_id", "sn", "soft_version"}}, all strings.
 */
public class HeaderItem {
    /**
     * The field names equal the JSON keys listed above; a field that is never set stays null.
     */
    private String app_version;
    private String model;
    private String getui_client_id;
    private String platform;
    private String uuid;
    private String umeng_client_id;
    private String sn;
    private String soft_version;

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getGetui_client_id() {
        return getui_client_id;
    }

    public void setGetui_client_id(String getui_client_id) {
        this.getui_client_id = getui_client_id;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUmeng_client_id() {
        return umeng_client_id;
    }

    public void setUmeng_client_id(String umeng_client_id) {
        this.umeng_client_id = umeng_client_id;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getSoft_version() {
        return soft_version;
    }

    public void setSoft_version(String soft_version) {
        this.soft_version = soft_version;
    }
}
