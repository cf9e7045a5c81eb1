package com.selbetra.webframework.util;

public class FileParam {
  String paramName;
  String fileName;
  String contentType;
  long size;
}
