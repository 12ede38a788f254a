/*
 * Holds ten private String fields for session and location identifiers, with no constructor or
 * accessor declared.
 */
package cn.valrano.shop.meituan;

public class MTInterfaceParam {
    private String location_id;
    private String token;
    private String pushToken;
    private String shopCategory;
    private String wmPoiId;
    private String acctId;
    private String uuid;
    private String device_uuid;
    private String city_location_id;
    private String cityId;

}
