/*
 * Integer codes passed as the code argument of the ICCardManager listeners' onError, one for each
 * step of opening, polling, reading or writing that can fail.
 */
package cn.valrano.shop.hardware.ic;

public class ICErrorType {
    public static final int OPEN_DEVICE_FAILED = 0;// 打开设备失败
    public static final int GET_SERIAL_NO_ERROR = 1;// 获取序列号失败
    public static final int SELECT_CARD_ERROR = 2;// 选择卡片失败
    public static final int TRANS_KEY_ERROR = 3; // 密钥传输错误
    public static final int KEY_AUTHEN_ERROR = 4; // 密钥认证失败
    public static final int WRITE_DATA_ERROR = 5;// 写数据错误
    public static final int READ_DATA_ERROR = 6; // 读数据失败
    public static final int NO_SAME_CARD = 7; // 不是同一张卡
    public static final int AUTO_READ_CLOSE = 8; // 自动读卡关闭

}
