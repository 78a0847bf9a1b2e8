/*
 * Carries the details of one purchase: item name and id, price, the player's id, role name and
 * server, and a callback address. It is a plain holder with no validation; every field is null or
 * zero until its setter runs, and toString prints all seven fields quoted.
 */
package com.galdario.dysdk.modle;

public class DysdkPayInfoBean {

    //商品名称
    private String pay_name;
    //商品id
    private String goods_id ;
    //商品价格
    private int amount ;
    //商户uid
    private String player_id ;
    //商户角色名
    private String player_name ;
    //商户角色服务器
    private String server_id ;
    //回调地址
    private String callback;

    /**
     * Capitalised unlike the other setters, so callers must use this exact name; the price is a
     * whole int and stays 0 until this runs.
     */
    public void SetAmount(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public String getCallback() {
        return callback;
    }

    /**
     * Accessor names are camelCase while the fields use underscores, so getGoodsId reads goods_id
     * and setPayName writes pay_name.
     */
    public String getGoodsId() {
        return goods_id;
    }

    public String getPayName() {
        return pay_name;
    }

    public String getPlayerId() {
        return player_id;
    }

    public String getPlayerName() {
        return player_name;
    }

    public String getServerId() {
        return server_id;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public void setGoodsId(String goods_id) {
        this.goods_id = goods_id;
    }

    public void setPayName(String pay_name) {
        this.pay_name = pay_name;
    }

    public void setPlayerId(String player_id) {
        this.player_id = player_id;
    }

    public void setPlayerName(String player_name) {
        this.player_name = player_name;
    }

    public void setServerId(String server_id) {
        this.server_id = server_id;
    }

    @Override
    public String toString() {
        return "DysdkPayInfoBean{" +
                "pay_name='" + pay_name + '\'' +
                ", goods_id='" + goods_id + '\'' +
                ", amount='" + amount + '\'' +
                ", player_id='" + player_id + '\'' +
                ", player_name='" + player_name + '\'' +
                ", server_id='" + server_id + '\'' +
                ", callback='" + callback + '\'' +
                '}';
    }
}
