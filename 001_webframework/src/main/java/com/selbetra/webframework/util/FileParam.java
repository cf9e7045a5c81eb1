/*
 * Holds the parameter name, file name, content type and size of one uploaded file. It has no
 * getters, so only code in this package can read the fields.
 */
package com.selbetra.webframework.util;

public class FileParam {
  String paramName;
  String fileName;
  String contentType;
  long size;

  public FileParam(String paramName, String fileName, String contentType, long size) {
    this.paramName = paramName;
    this.fileName = fileName;
    this.contentType = contentType;
    this.size = size;
  }
}
