/*
 * Builds the JSON body of a request that cancels every transfer on the peer, keyed by agent id.
 */
package com.heytap.accessory.file.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取消所有Peer手机上传输任务的信息组装类
 */
public class CancelAllRequest {

  private String agentId;

  /**
   * 生成对应的json对象
   */
  public JSONObject toJSON() throws JSONException {
    JSONObject jsonReq = new JSONObject();
    // Each toJSON call builds a fresh object.
    jsonReq.put("AgentId", agentId);
    return jsonReq;
  }

  /**
   * 构造函数，需要传入AgentId
   */
  public CancelAllRequest(String agentId) {
    this.agentId = agentId;
  }
}
