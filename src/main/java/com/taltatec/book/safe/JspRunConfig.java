/*
 * Holds the GBK charset name and a version string as public constants.
 */
package com.taltatec.book.safe;

public class JspRunConfig {
  public static final String charset =  "GBK";
  public static final String version =  "6.0.0"; // 版本号
}
