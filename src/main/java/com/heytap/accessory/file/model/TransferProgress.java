/*
 * Parses a JSON progress update for one file transfer, identified by its connection and
 * transaction ids.
 */
package com.heytap.accessory.file.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件传输进度情况的解析信息
 */
public class TransferProgress {

  private long connectionId = -1;
  private int transactionId = -1;
  /**
   * progress stays 0 and the ids stay -1 until fromJSON reads them. A missing key throws
   * JSONException.
   */
  private long progress = 0;

  public void fromJSON(Object msg) throws JSONException {
    JSONObject jsonMsg = new JSONObject((String) msg);
    this.connectionId = jsonMsg.getLong("connectionId");
    this.transactionId = jsonMsg.getInt("transactionId");
    this.progress = jsonMsg.getLong("progress");
  }

  public long getConnectionId() {
    return this.connectionId;
  }

  public long getProgress() {
    return this.progress;
  }

  public int getTransactionId() {
    return this.transactionId;
  }
}
