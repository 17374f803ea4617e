package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask (the old string-result API): no Alipay app, no account, no money moves.
 * pay answers as Alipay does when the payer leaves without paying: resultStatus 6001. Tests alone may set
 * {@link #paid}: then it answers as for a paid order, 9000, with the order string back as the result.
 */
public class PayTask {

    /** Set by tests only: the payer pays. */
    public static volatile boolean paid;

    /** The real one shows its pay screens over the activity; the stand-in shows none. */
    public PayTask(Activity activity) {
    }

    /** Pays the signed order string; runs on a worker thread; the result text as Alipay writes it. */
    public String pay(String orderInfo, boolean showLoading) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }

    /** Whether an Alipay account is signed in on the device: none here. */
    public boolean checkAccountIfExist() {
        return false;
    }
}
