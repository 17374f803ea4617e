package com.talrarex.tmi.pay;

/**
 * The result text of Alipay's PayTask.pay, resultStatus={..};memo={..};result={..}, taken apart.
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        resultStatus = value(rawResult, "resultStatus");
        result = value(rawResult, "result");
    }

    /** What is between "key={" and the "}" that closes it (before the next ";" or at the end). */
    private static String value(String raw, String key) {
        if (raw == null) {
            return null;
        }
        for (String part : raw.split(";(?=\\w+=\\{)")) {
            if (part.startsWith(key + "={") && part.endsWith("}")) {
                return part.substring(key.length() + 2, part.length() - 1);
            }
        }
        return null;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
