/*
 * Parses the JSON string reporting that one file transfer failed into connection id, transaction
 * id, error code and message.
 */
package com.heytap.accessory.file.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单文件传输失败的解析信息
 */
public class TransferErrorMsg {

  /**
   * These -1 defaults stay until parsed. Keys are read in order, so a missing key throws
   * JSONException and leaves that field and later ones unchanged.
   */
  private long connectionId = -1;
  private int transactionId = -1;
  private int errorCode = -1;
  private String errorMsg = "";

  public void fromJSON(Object msg) throws JSONException {
    JSONObject jsonMsg = new JSONObject((String) msg);
    this.connectionId = jsonMsg.getLong("connectionId");
    this.transactionId = jsonMsg.getInt("transactionId");
    this.errorCode = jsonMsg.getInt("errorCode");
    this.errorMsg = jsonMsg.getString("errorMsg");
  }

  public long getConnectionId() {
    return this.connectionId;
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  public int getTransactionId() {
    return this.transactionId;
  }
}
