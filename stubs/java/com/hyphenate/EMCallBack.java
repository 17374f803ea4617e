package com.hyphenate;

/** Stands in for the Hyphenate (Easemob) IM SDK's EMCallBack: the outcome of a login or logout. */
public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
