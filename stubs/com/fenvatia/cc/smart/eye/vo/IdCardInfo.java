/*
 * Stand-in for the OCR engine's result (the vendor engine is not served): carries the result type, which is
 * the kind of recognition that was asked for.
 */
package com.fenvatia.cc.smart.eye.vo;

public class IdCardInfo {
    private final int resultType;

    public IdCardInfo(int resultType) {
        this.resultType = resultType;
    }

    public int getResultType() {
        return resultType;
    }
}
