/*
 * Callback reporting completion or error, each with a message string.
 */
package com.mirenor.opensdk.hqinterface;

public interface IUiListener {

    void onComplete(String message);

    void onError(String message);
}
