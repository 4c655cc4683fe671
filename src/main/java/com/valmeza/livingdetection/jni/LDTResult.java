/*
 * Engine verdict for one frame, with public mutable fields that CameraHelper logs and passes on to
 * onStatus.
 */
package com.valmeza.livingdetection.jni;

// 检测引擎对一帧的结果
public class LDTResult {
    public int process;
    public String msg;
    public String data;

    public LDTResult(int process, String msg, String data) {
        this.process = process;
        this.msg = msg;
        this.data = data;
    }
}
