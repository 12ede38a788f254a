/*
 * Holds integer error codes passed to the scale listeners and on to ScaleCallback.onError.
 * CONNECT_FAILED is 0, the same value SerialPortHolder sends on a read error, so a receiver cannot
 * tell those two apart by code.
 */
package com.brarezo.xserialprot.scale;

/**
 * 电子秤请运行额时，错误类型回调集合
 */

public class ErrorType {

    public static   int TIMEOUT = 0x01;/*超时*/
    public static   int ZERO_FAILED = 0x02;/*清零失败*/
    public static   int TARE_FAILED = 0x03;/*去皮失败*/
    public static   int DAHUA_DATA_ERROR = 0x04;/*大华电子秤解析错误*/
    public static   int OPERATION_ERR = 0x05;/*操作错误，请重新运行程序*/
    public static   int OVER_WEIGHT = 0x06;/*超重*/
    public static   int CONNECT_FAILED = 0x00;/*无法正常连接秤*/
}
