package com.pingan.frame.util;

/**
 * http.* 一代的日志名，同 Logger2
 */
public class AppLog extends Logger2 {
}
