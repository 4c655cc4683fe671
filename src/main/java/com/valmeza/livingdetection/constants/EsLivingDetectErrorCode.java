/*
 * Result codes carried by EsLivingDetectResult: 0 is success, and each other value names one kind
 * of ending.
 */
package com.valmeza.livingdetection.constants;

public class EsLivingDetectErrorCode {
    public static final int ELD_SUCCESS = 0;
    public static final int ELD_EXCEPTION = 1;
    public static final int ELD_PERMISSION = 2;
    public static final int ELD_TIMEOUT = 3;
    public static final int ELD_CANCLE = 4;
}
