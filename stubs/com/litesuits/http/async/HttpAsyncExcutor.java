/*
 * Stand-in for lite-http's asynchronous executor (com.litesuits.http.async.HttpAsyncExcutor, which
 * no registry serves). CloudRecordApi only creates one and runs nothing on it.
 */
package com.litesuits.http.async;

public class HttpAsyncExcutor {
}
