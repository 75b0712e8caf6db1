/*
 * Describes a file by size, name and custom info. Instances are made only through the nested
 * Builder. Its setters return the builder for chaining, and build passes it to the private
 * constructor, which copies the values.
 */
package com.heytap.accessory.file.model;

/**
 * 文件描述信息
 */
public class FileDescription {

  private long fileSize;
  private String fileName;
  private String customFileInfo;

  private FileDescription(Builder builder) {
    this.fileSize = builder.fileSize;
    this.fileName = builder.fileName;
    this.customFileInfo = builder.customFileInfo;
  }

  /**
   * Fields left unset keep Java defaults: fileSize 0, strings null.
   */
  public static class Builder {

    private long fileSize;
    private String fileName;
    private String customFileInfo;

    public Builder setFileSize(long fileSize) {
      this.fileSize = fileSize;
      return this;
    }

    public Builder setFileName(String fileName) {
      this.fileName = fileName;
      return this;
    }

    public Builder setCustomFileInfo(String customFileInfo) {
      this.customFileInfo = customFileInfo;
      return this;
    }

    /**
     * Each call makes a new instance, so changing the builder later does not alter instances
     * already built.
     */
    public FileDescription build() {
      return new FileDescription(this);
    }
  }
}
