package com.milato.hihz.entiy;

/**
 * The vendor cloud's reply envelope; data is null when the cloud has nothing to give.
 */
public class ResponeXLEntity<T> {
    private T data;

    public T getData() {
        return data;
    }
}
