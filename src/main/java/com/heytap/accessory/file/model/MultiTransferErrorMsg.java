/*
 * Parses a JSON string about a failure that spans several transfers into an error code, a message
 * and an array of transaction ids.
 */
package com.heytap.accessory.file.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多文件传输失败的解析信息
 */
public class MultiTransferErrorMsg {

  private int[] transactionIds = null;
  private int errorCode = -1;
  private String errorMsg = "";

  public void fromJSON(Object msg) throws JSONException {
    // msg must be a String; other types throw ClassCastException.
    JSONObject jsonMsg = new JSONObject((String) msg);
    JSONArray idArray = jsonMsg.getJSONArray("id");
    // Keys are read in order. If errorMsg is missing, errorCode is already updated but
    // transactionIds stays null.
    this.errorCode = jsonMsg.getInt("errorCode");
    this.errorMsg = jsonMsg.getString("errorMsg");

    // Example: {"id":[3,7]} yields {3,7}, and an empty array yields a zero-length array.
    this.transactionIds = new int[idArray.length()];
    for (int i = 0; i < idArray.length(); i++) {
      this.transactionIds[i] = idArray.getInt(i);
    }
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  public int[] getTransactionIds() {
    return this.transactionIds;
  }
}
