/*
 * Callback with one method, called when the logged-in user changes.
 */
package com.mirenor.opensdk.hqinterface;

/**
 * Description:更换登陆用户监听
 */
public interface ChangeUserListener {
    void changeUser();
}
