package com.milato.hihz.entiy;

/**
 * The outcome of one ShortTimeTask request: the HTTP code, the body as text, and an object that
 * the callback may parse from the body.
 */
public class HttpResultBean {
    private int code;
    private String result;
    private Object obj;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
