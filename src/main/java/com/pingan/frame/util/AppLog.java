package com.pingan.frame.util;

/**
 * http.* 一代的日志名，同 Logger
 */
public class AppLog extends Logger {
}
