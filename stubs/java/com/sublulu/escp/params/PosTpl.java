package com.sublulu.escp.params;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * Stand-in for the ESC/POS template library's receipt template: header, goods columns, bill and
 * footer. Header, bill and footer elements keep their JSON; their {@code type} says which element
 * class they are (0 text, 1 bar code, 2 QR code, 3 image).
 */
public class PosTpl {
    public List<JSONObject> header;
    public List<Goods> goods;
    public List<JSONObject> bill;
    public List<JSONObject> footer;

    public List<JSONObject> getHeader() {
        return header;
    }

    public List<Goods> getGoods() {
        return goods;
    }

    public List<JSONObject> getBill() {
        return bill;
    }

    public List<JSONObject> getFooter() {
        return footer;
    }
}
