package com.sublulu.escp.params;

/**
 * Stand-in for the ESC/POS template library's constants: how a template names a parameter
 * ({@code ${name}}, the name in group 1) and the printer's text encoding, used to measure column
 * widths in bytes.
 */
public class Constant {
    public static final String REPLACE_PATTERN = "\\$\\{(\\w+)\\}";
    public static final String DEFAULT_ENCODING = "GBK";
}
