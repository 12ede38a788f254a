/*
 * Carries one order record as plain mutable fields, with a getter and a setter for each. Field
 * names keep underscores and mixed case because Gson, as used by GsonUtils and by Retrofit's Gson
 * converter, matches each field to the JSON key of the same name; renaming a field leaves it at
 * its default. No method validates or converts values: setters store what they get and getters
 * return it, and lists and Dates are shared by reference, not copied.
 */
package cn.valrano.shop.meituan;

import cn.valrano.shop.meituan.mode.CartDetailVos;
import cn.valrano.shop.meituan.mode.Discounts;

import java.util.Date;
import java.util.List;

public class MTOrderItem {
    /**
     * Primitive fields such as this one keep 0 or false when the JSON omits the key, so a missing
     * value cannot be told apart from a real zero or false.
     */
    private int id;
    private long wm_poi_id;
    /**
     * The order number is held both as a long here and as text in wm_order_id_view_str; the two
     * setters are independent, so nothing keeps them in step.
     */
    private long wm_order_id_view;
    private long user_id;
    private long poi_city_id;
    private int num;
    private int order_source;
    /**
     * shipping_fee, boxPriceTotal and package_bag_money are int, so a JSON value with a fractional
     * part makes Gson fail; through GsonUtils.fromJson the whole record then comes back as null.
     */
    private int shipping_fee;
    private double total_after;
    /**
     * The two totals are double, so sums or comparisons of them carry binary floating-point
     * rounding.
     */
    private double total_before;
    private int boxPriceTotal;
    private int status;
    /**
     * order_time, confirm_time, utime and currentSystemTime are raw long values that are never
     * converted here, while order_time_fmt and estimate_arrival_time_fmt are Date objects parsed
     * by whichever Gson instance reads the record.
     */
    private long order_time;
    private int cartCount;
    /**
     * Flags such as this one are int, while is_poi_first_order, need_tableware and similar ones
     * are boolean; Gson needs a JSON number for the int fields and true or false for the boolean
     * ones, and a mismatch fails the whole parse.
     */
    private int is_pre_order;
    private int is_cross_day_pre_order;
    private int pay_status;
    private int has_been_invoiced;
    private int wm_order_pay_type;
    private int self_service;
    /**
     * Coordinates are long integers, so a JSON value with a fractional part cannot be read into
     * them.
     */
    private long address_longitude;
    private long address_latitude;
    private long poi_longitude;
    private long poi_latitude;
    private boolean is_poi_first_order;
    private int logistics_status;
    private int total_items;
    private int pick_type;
    private long confirm_time;
    private String invoice_taxpayer_id;
    private boolean is_display_bindedPhone;
    private boolean is_use_privacy_phone;
    private String privacy_phone;
    private int privacy_phone_status;
    private int encrypted;
    private boolean need_tableware;
    private long utime;
    private boolean mask_address;
    private String logistics_code;
    private String poi_name;
    private String recipient_name;
    private String recipient_phone;
    private String recipient_bindedPhone;
    private String recipient_address;
    private String remark;
    /**
     * Date fields depend on the Gson setup: through GsonUtils.create() they go to
     * UtilDateSerializer and UtilDateDeserializer, while the Retrofit clients in MTAppClient use a
     * default Gson and its built-in date parsing.
     */
    private Date order_time_fmt;
    private String wm_order_id_view_str;
    private String delivery_btime_fmt;
    private String invoice_title;
    private Date estimate_arrival_time_fmt;
    /**
     * List fields stay null when the key is absent, so check for null before iterating.
     */
    private List<String> tips;
    private List<Discounts> discounts;
    private List<String> activity;
    private List<CartDetailVos> cartDetailVos;
    private int shipping_service;
    // 打包袋金额
    private int package_bag_money;
    /**
     * This field is a list, while order_backup_privacy_phones is a single String, so a JSON array
     * sent for that field will not parse into it.
     */
    private List<String> backup_privacy_phones;
    private boolean part_refund_time_limit;
    private boolean hide_flag;
    private boolean hide_address_flag;
    private long currentSystemTime;
    private boolean poiUseSLA;
    private int estimated_make_time;
    private int agent_or_direct_poi;
    private int showPrePhoneType;
    private String order_privacy_phone;
    private String pre_tag;
    private String order_phone;
    private int order_privacy_phone_status;
    /**
     * delivery_btime is an int while the other time values are long, so a JSON number beyond the
     * int range fails to parse.
     */
    private int delivery_btime;
    private boolean groupOrder;
    private String orderCopyContent;
    private String order_backup_privacy_phones;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * wm_poi_id is a long here, while MTAppClient keeps wmPoiId as a String, so comparing the two
     * needs a conversion.
     */
    public void setWm_poi_id(long wm_poi_id) {
        this.wm_poi_id = wm_poi_id;
    }

    public long getWm_poi_id() {
        return wm_poi_id;
    }

    public void setWm_order_id_view(long wm_order_id_view) {
        this.wm_order_id_view = wm_order_id_view;
    }

    public long getWm_order_id_view() {
        return wm_order_id_view;
    }

    public void setUser_id(long user_id) {
        this.user_id = user_id;
    }

    public long getUser_id() {
        return user_id;
    }

    public void setPoi_city_id(long poi_city_id) {
        this.poi_city_id = poi_city_id;
    }

    public long getPoi_city_id() {
        return poi_city_id;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }

    public void setOrder_source(int order_source) {
        this.order_source = order_source;
    }

    public int getOrder_source() {
        return order_source;
    }

    public void setShipping_fee(int shipping_fee) {
        this.shipping_fee = shipping_fee;
    }

    public int getShipping_fee() {
        return shipping_fee;
    }

    /**
     * No rounding or scaling is applied on set or get.
     */
    public void setTotal_after(double total_after) {
        this.total_after = total_after;
    }

    public double getTotal_after() {
        return total_after;
    }

    public void setTotal_before(double total_before) {
        this.total_before = total_before;
    }

    public double getTotal_before() {
        return total_before;
    }

    public void setBoxPriceTotal(int boxPriceTotal) {
        this.boxPriceTotal = boxPriceTotal;
    }

    public int getBoxPriceTotal() {
        return boxPriceTotal;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Stores the raw value only; order_time_fmt is a separate field and this setter does not
     * update it.
     */
    public void setOrder_time(long order_time) {
        this.order_time = order_time;
    }

    public long getOrder_time() {
        return order_time;
    }

    public void setCartCount(int cartCount) {
        this.cartCount = cartCount;
    }

    public int getCartCount() {
        return cartCount;
    }

    public void setIs_pre_order(int is_pre_order) {
        this.is_pre_order = is_pre_order;
    }

    public int getIs_pre_order() {
        return is_pre_order;
    }

    public void setIs_cross_day_pre_order(int is_cross_day_pre_order) {
        this.is_cross_day_pre_order = is_cross_day_pre_order;
    }

    public int getIs_cross_day_pre_order() {
        return is_cross_day_pre_order;
    }

    public void setPay_status(int pay_status) {
        this.pay_status = pay_status;
    }

    public int getPay_status() {
        return pay_status;
    }

    public void setHas_been_invoiced(int has_been_invoiced) {
        this.has_been_invoiced = has_been_invoiced;
    }

    public int getHas_been_invoiced() {
        return has_been_invoiced;
    }

    public void setWm_order_pay_type(int wm_order_pay_type) {
        this.wm_order_pay_type = wm_order_pay_type;
    }

    public int getWm_order_pay_type() {
        return wm_order_pay_type;
    }

    public void setSelf_service(int self_service) {
        this.self_service = self_service;
    }

    public int getSelf_service() {
        return self_service;
    }

    public void setAddress_longitude(long address_longitude) {
        this.address_longitude = address_longitude;
    }

    public long getAddress_longitude() {
        return address_longitude;
    }

    public void setAddress_latitude(long address_latitude) {
        this.address_latitude = address_latitude;
    }

    public long getAddress_latitude() {
        return address_latitude;
    }

    public void setPoi_longitude(long poi_longitude) {
        this.poi_longitude = poi_longitude;
    }

    public long getPoi_longitude() {
        return poi_longitude;
    }

    public void setPoi_latitude(long poi_latitude) {
        this.poi_latitude = poi_latitude;
    }

    public long getPoi_latitude() {
        return poi_latitude;
    }

    public void setIs_poi_first_order(boolean is_poi_first_order) {
        this.is_poi_first_order = is_poi_first_order;
    }

    public boolean getIs_poi_first_order() {
        return is_poi_first_order;
    }

    public void setLogistics_status(int logistics_status) {
        this.logistics_status = logistics_status;
    }

    public int getLogistics_status() {
        return logistics_status;
    }

    public void setTotal_items(int total_items) {
        this.total_items = total_items;
    }

    public int getTotal_items() {
        return total_items;
    }

    public void setPick_type(int pick_type) {
        this.pick_type = pick_type;
    }

    public int getPick_type() {
        return pick_type;
    }

    public void setConfirm_time(long confirm_time) {
        this.confirm_time = confirm_time;
    }

    public long getConfirm_time() {
        return confirm_time;
    }

    public void setInvoice_taxpayer_id(String invoice_taxpayer_id) {
        this.invoice_taxpayer_id = invoice_taxpayer_id;
    }

    public String getInvoice_taxpayer_id() {
        return invoice_taxpayer_id;
    }

    public void setIs_display_bindedPhone(boolean is_display_bindedPhone) {
        this.is_display_bindedPhone = is_display_bindedPhone;
    }

    public boolean getIs_display_bindedPhone() {
        return is_display_bindedPhone;
    }

    public void setIs_use_privacy_phone(boolean is_use_privacy_phone) {
        this.is_use_privacy_phone = is_use_privacy_phone;
    }

    public boolean getIs_use_privacy_phone() {
        return is_use_privacy_phone;
    }

    public void setPrivacy_phone(String privacy_phone) {
        this.privacy_phone = privacy_phone;
    }

    public String getPrivacy_phone() {
        return privacy_phone;
    }

    public void setPrivacy_phone_status(int privacy_phone_status) {
        this.privacy_phone_status = privacy_phone_status;
    }

    public int getPrivacy_phone_status() {
        return privacy_phone_status;
    }

    /**
     * encrypted is stored as a plain int; nothing in this class reads it or changes how other
     * fields behave.
     */
    public void setEncrypted(int encrypted) {
        this.encrypted = encrypted;
    }

    public int getEncrypted() {
        return encrypted;
    }

    public void setNeed_tableware(boolean need_tableware) {
        this.need_tableware = need_tableware;
    }

    public boolean getNeed_tableware() {
        return need_tableware;
    }

    public void setUtime(long utime) {
        this.utime = utime;
    }

    public long getUtime() {
        return utime;
    }

    public void setMask_address(boolean mask_address) {
        this.mask_address = mask_address;
    }

    public boolean getMask_address() {
        return mask_address;
    }

    public void setLogistics_code(String logistics_code) {
        this.logistics_code = logistics_code;
    }

    public String getLogistics_code() {
        return logistics_code;
    }

    public void setPoi_name(String poi_name) {
        this.poi_name = poi_name;
    }

    public String getPoi_name() {
        return poi_name;
    }

    public void setRecipient_name(String recipient_name) {
        this.recipient_name = recipient_name;
    }

    public String getRecipient_name() {
        return recipient_name;
    }

    /**
     * recipient_phone, recipient_bindedPhone, privacy_phone, order_phone and order_privacy_phone
     * are separate fields with independent setters; nothing here picks one or keeps them
     * consistent.
     */
    public void setRecipient_phone(String recipient_phone) {
        this.recipient_phone = recipient_phone;
    }

    public String getRecipient_phone() {
        return recipient_phone;
    }

    public void setRecipient_bindedPhone(String recipient_bindedPhone) {
        this.recipient_bindedPhone = recipient_bindedPhone;
    }

    public String getRecipient_bindedPhone() {
        return recipient_bindedPhone;
    }

    /**
     * The address text and the coordinates are set separately, and mask_address and
     * hide_address_flag are plain flags that do not change what getRecipient_address returns.
     */
    public void setRecipient_address(String recipient_address) {
        this.recipient_address = recipient_address;
    }

    public String getRecipient_address() {
        return recipient_address;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * Stores the given Date itself, so a later change through the caller's reference also changes
     * this order.
     */
    public void setOrder_time_fmt(Date order_time_fmt) {
        this.order_time_fmt = order_time_fmt;
    }

    public Date getOrder_time_fmt() {
        return order_time_fmt;
    }

    public void setWm_order_id_view_str(String wm_order_id_view_str) {
        this.wm_order_id_view_str = wm_order_id_view_str;
    }

    public String getWm_order_id_view_str() {
        return wm_order_id_view_str;
    }

    public void setDelivery_btime_fmt(String delivery_btime_fmt) {
        this.delivery_btime_fmt = delivery_btime_fmt;
    }

    public String getDelivery_btime_fmt() {
        return delivery_btime_fmt;
    }

    public void setInvoice_title(String invoice_title) {
        this.invoice_title = invoice_title;
    }

    public String getInvoice_title() {
        return invoice_title;
    }

    public void setEstimate_arrival_time_fmt(Date estimate_arrival_time_fmt) {
        this.estimate_arrival_time_fmt = estimate_arrival_time_fmt;
    }

    public Date getEstimate_arrival_time_fmt() {
        return estimate_arrival_time_fmt;
    }

    /**
     * Keeps the caller's list rather than a copy, and the getter returns that same list, so an
     * edit made through either side shows up in both.
     */
    public void setTips(List<String> tips) {
        this.tips = tips;
    }

    public List<String> getTips() {
        return tips;
    }

    public void setDiscounts(List<Discounts> discounts) {
        this.discounts = discounts;
    }

    public List<Discounts> getDiscounts() {
        return discounts;
    }

    public void setActivity(List<String> activity) {
        this.activity = activity;
    }

    public List<String> getActivity() {
        return activity;
    }

    /**
     * Like the other list setters, this one accepts and stores null, and getCartDetailVos then
     * returns null.
     */
    public void setCartDetailVos(List<CartDetailVos> cartDetailVos) {
        this.cartDetailVos = cartDetailVos;
    }

    public List<CartDetailVos> getCartDetailVos() {
        return cartDetailVos;
    }

    public void setShipping_service(int shipping_service) {
        this.shipping_service = shipping_service;
    }

    public int getShipping_service() {
        return shipping_service;
    }

    public void setPackage_bag_money(int package_bag_money) {
        this.package_bag_money = package_bag_money;
    }

    public int getPackage_bag_money() {
        return package_bag_money;
    }

    public void setBackup_privacy_phones(List<String> backup_privacy_phones) {
        this.backup_privacy_phones = backup_privacy_phones;
    }

    public List<String> getBackup_privacy_phones() {
        return backup_privacy_phones;
    }

    public void setPart_refund_time_limit(boolean part_refund_time_limit) {
        this.part_refund_time_limit = part_refund_time_limit;
    }

    public boolean getPart_refund_time_limit() {
        return part_refund_time_limit;
    }

    public void setHide_flag(boolean hide_flag) {
        this.hide_flag = hide_flag;
    }

    public boolean getHide_flag() {
        return hide_flag;
    }

    public void setHide_address_flag(boolean hide_address_flag) {
        this.hide_address_flag = hide_address_flag;
    }

    public boolean getHide_address_flag() {
        return hide_address_flag;
    }

    /**
     * The value is whatever the record carried; it is not filled from the device clock.
     */
    public void setCurrentSystemTime(long currentSystemTime) {
        this.currentSystemTime = currentSystemTime;
    }

    public long getCurrentSystemTime() {
        return currentSystemTime;
    }

    public void setPoiUseSLA(boolean poiUseSLA) {
        this.poiUseSLA = poiUseSLA;
    }

    public boolean getPoiUseSLA() {
        return poiUseSLA;
    }

    public void setEstimated_make_time(int estimated_make_time) {
        this.estimated_make_time = estimated_make_time;
    }

    public int getEstimated_make_time() {
        return estimated_make_time;
    }

    public void setAgent_or_direct_poi(int agent_or_direct_poi) {
        this.agent_or_direct_poi = agent_or_direct_poi;
    }

    public int getAgent_or_direct_poi() {
        return agent_or_direct_poi;
    }

    public void setShowPrePhoneType(int showPrePhoneType) {
        this.showPrePhoneType = showPrePhoneType;
    }

    public int getShowPrePhoneType() {
        return showPrePhoneType;
    }

    public void setOrder_privacy_phone(String order_privacy_phone) {
        this.order_privacy_phone = order_privacy_phone;
    }

    public String getOrder_privacy_phone() {
        return order_privacy_phone;
    }

    public void setPre_tag(String pre_tag) {
        this.pre_tag = pre_tag;
    }

    public String getPre_tag() {
        return pre_tag;
    }

    public void setOrder_backup_privacy_phones(String order_backup_privacy_phones) {
        this.order_backup_privacy_phones = order_backup_privacy_phones;
    }

    public String getOrder_backup_privacy_phones() {
        return order_backup_privacy_phones;
    }

    public void setOrder_phone(String order_phone) {
        this.order_phone = order_phone;
    }

    public String getOrder_phone() {
        return order_phone;
    }

    public void setOrder_privacy_phone_status(int order_privacy_phone_status) {
        this.order_privacy_phone_status = order_privacy_phone_status;
    }

    public int getOrder_privacy_phone_status() {
        return order_privacy_phone_status;
    }

    public void setDelivery_btime(int delivery_btime) {
        this.delivery_btime = delivery_btime;
    }

    /**
     * Returns the stored int as is; any conversion to a time is left to the caller.
     */
    public int getDelivery_btime() {
        return delivery_btime;
    }

    public void setGroupOrder(boolean groupOrder) {
        this.groupOrder = groupOrder;
    }

    public boolean getGroupOrder() {
        return groupOrder;
    }

    /**
     * String fields such as this one are null when absent from the JSON, unlike the primitive
     * fields, which fall back to 0 or false.
     */
    public void setOrderCopyContent(String orderCopyContent) {
        this.orderCopyContent = orderCopyContent;
    }

    public String getOrderCopyContent() {
        return orderCopyContent;
    }
}
