package com.sublulu.escp.params;

/**
 * Stand-in for the ESC/POS template library's bar code element (the app prints none of it).
 */
public class BarCode {
}
