package com.sublulu.escp.params;

/**
 * Stand-in for the ESC/POS template library's QR code element (the app prints none of it).
 */
public class QrCode {
}
