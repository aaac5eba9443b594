/*
 * Holds one order as plain serializable data: order and transaction numbers, buyer, theme, amount,
 * two status codes, and payment and creation times kept as strings. Accessors read and write
 * fields directly with no validation; unset Strings are null and numbers zero.
 */
package app.model;

import java.io.Serializable;

/**
 * 订单
 */
public class Order implements Serializable {
    /**
     * Numeric id held apart from the string orderId; nothing here keeps the two in step.
     */
    private int id;

    // 订单号
    private String orderId;

    // 交易号
    private String payId;

    // 付款时间
    private String payDatetime;

    // 购买人ID
    private String buyerId;

    // 主题编号
    private int themeId;

    // 交易金额
    private float totalAmount;

    // 交易状态
    private int payStatus;

    // 购买状态
    private int status;

    // 下单时间
    private String createDatetime;

    /**
     * Getters
     */
    public String getBuyerId() {
        return buyerId;
    }

    public String getCreateDatetime() {
        return createDatetime;
    }

    public int getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPayDatetime() {
        return payDatetime;
    }

    public String getPayId() {
        return payId;
    }

    /**
     * payStatus and status are separate int codes whose values are not defined in this class; both
     * default to 0 when never set.
     */
    public int getPayStatus() {
        return payStatus;
    }

    public int getStatus() {
        return status;
    }

    public int getThemeId() {
        return themeId;
    }

    /**
     * The amount is a float, so for example 0.1f is only approximately 0.1 and totals should be
     * rounded before display.
     */
    public float getTotalAmount() {
        return totalAmount;
    }

    /**
     * Setters
     */
    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public void setCreateDatetime(String createDatetime) {
        this.createDatetime = createDatetime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPayDatetime(String payDatetime) {
        this.payDatetime = payDatetime;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public void setTotalAmount(float totalAmount) {
        this.totalAmount = totalAmount;
    }
}
