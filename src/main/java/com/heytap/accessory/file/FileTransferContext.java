/*
 * Holds the shared state of a file transfer session: the event listener, the callback, a handler
 * thread with its handler, and a task map. All of it is set once through the package-private
 * constructor. Only the listener and the callback can be replaced afterwards.
 */
package com.heytap.accessory.file;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.ConcurrentHashMap;

/**
 * FileTransfer的上下文信息
 */
public class FileTransferContext {

  /**
   * Per-file record of size, transaction id and path, with package-private fields and no
   * accessors.
   */
  static class FileInfo {
    long size;
    int transactionId;
    String path;
  }

  private FileTransfer.EventListener listener;
  private FileTransfer.Callback callback;
  private HandlerThread thread;
  private Handler handler;
  /**
   * The constructor stores the caller's own map reference, so both sides work on the same map.
   */
  private ConcurrentHashMap tasks;

  FileTransferContext(FileTransfer.EventListener l, HandlerThread t, Handler h,
      FileTransfer.Callback cb, ConcurrentHashMap tks) {
    listener = l;
    thread = t;
    handler = h;
    tasks = tks;
    callback = cb;
  }

  FileTransfer.EventListener getListener() {
    return listener;
  }
  Handler getHandler() {
    return handler;
  }
  HandlerThread getThread() {
    return thread;
  }
  FileTransfer.Callback getCallback() {
    return callback;
  }
  ConcurrentHashMap getTasks() {
    return tasks;
  }

  void setListener(FileTransfer.EventListener l) {
    listener = l;
  }

  void setCallback(FileTransfer.Callback cb) {
    callback = cb;
  }
}
