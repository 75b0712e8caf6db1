/*
 * Parses the JSON string sent when one file transfer finishes. It exposes the connection id, the
 * transaction id, and the source and destination paths.
 */
package com.heytap.accessory.file.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单文件传输结束的信息解析
 */
public class TransferCompleteMsg {

  private long connectionId = 0;
  private int transactionId = 0;
  private String sourcePath = "";
  private String destPath = "";

  public void fromJSON(Object msg) throws JSONException {
    // A non-String msg fails the cast. Fields are read in order, so a missing or mistyped key
    // throws JSONException and leaves that field and later ones at their defaults (0 and empty
    // strings).
    JSONObject jsonMsg = new JSONObject((String) msg);
    this.connectionId = jsonMsg.getLong("connectionId");
    this.transactionId = jsonMsg.getInt("transactionId");
    this.sourcePath = jsonMsg.getString("sourcePath");
    this.destPath = jsonMsg.getString("destPath");
  }

  public long getConnectionId() {
    return this.connectionId;
  }

  public String getDestPath() {
    return this.destPath;
  }

  public String getSourcePath() {
    return this.sourcePath;
  }

  public int getTransactionId() {
    return this.transactionId;
  }
}
