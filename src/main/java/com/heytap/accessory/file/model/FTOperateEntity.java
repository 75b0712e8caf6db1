/*
 * Wraps an operation code and its parameter object into one JSON envelope.
 */
package com.heytap.accessory.file.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件传输请求的操作实体类
 */
public class FTOperateEntity {

  private int opCode;
  private JSONObject parameters;

  /**
   * 将请求操作请求码和参数组成json对象
   */
  public JSONObject toJson() throws JSONException {
    // Each call builds a new outer object under the keys OpCode and Parameters, so repeated calls
    // give separate envelopes.
    JSONObject object = new JSONObject();
    object.put("OpCode", this.opCode);
    object.put("Parameters", this.parameters);
    return object;
  }

  public FTOperateEntity(int opCode, JSONObject parameter) {
    this.opCode = opCode;
    this.parameters = parameter;
  }
}
