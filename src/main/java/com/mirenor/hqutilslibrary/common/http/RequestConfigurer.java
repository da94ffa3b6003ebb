/*
 * Callback hook that lets a caller adjust a RequestBuilder before it is sent.
 */
package com.mirenor.hqutilslibrary.common.http;

public interface RequestConfigurer {

    void configure(RequestBuilder requestBuilder);
}
