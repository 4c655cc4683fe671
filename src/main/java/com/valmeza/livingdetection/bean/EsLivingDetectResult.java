/*
 * Value handed to EsLivingDetectCallback.onFinish: a code compared against
 * EsLivingDetectErrorCode, a message, a data string, and a token that only setToken fills.
 */
package com.valmeza.livingdetection.bean;

// 活体检测结果
public class EsLivingDetectResult {
    private int code;
    private String msg;
    private String data;
    private String token;

    public EsLivingDetectResult() {
    }

    public EsLivingDetectResult(int code, String msg, String data) {
        initWithCode(code, msg, data);
    }

    /**
     * Overwrites code, msg and data but leaves token as it was. With the empty constructor, code
     * stays 0, which equals ELD_SUCCESS.
     */
    public void initWithCode(int code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }

    public String getToken() {
        return token;
    }
}
