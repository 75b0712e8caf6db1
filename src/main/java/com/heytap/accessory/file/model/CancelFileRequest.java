/*
 * Packs a connection id and a transaction id into the JSON body that cancels one file transfer.
 */
package com.heytap.accessory.file.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取消单条文件传输的请求信息组装类
 */
public class CancelFileRequest {

  private int transactionId;
  private long connectionId;

  /**
   * 返回对应的json对象
   */
  public JSONObject toJSON() throws JSONException {
    JSONObject jsonReq = new JSONObject();
    // The keys mix letter case (connectionId, TransactionId). JSON keys are case-sensitive, so
    // keep them exactly as written.
    jsonReq.put("connectionId", connectionId);
    jsonReq.put("TransactionId", transactionId);
    return jsonReq;
  }

  public CancelFileRequest(long connId, int tranId) {
    this.connectionId = connId;
    this.transactionId = tranId;
  }
}
