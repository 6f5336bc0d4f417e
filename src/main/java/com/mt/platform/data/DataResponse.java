/*
 * Holds one parsed API answer: content, result and message.
 */
package com.mt.platform.data;

import org.json.JSONObject;

public class DataResponse {
    public JSONObject content;
    public String result;
    public String msg;
}
