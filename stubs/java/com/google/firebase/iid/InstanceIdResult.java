/*
 * Plain stand-in for Firebase's instance id service: the token that FirebaseInstanceId hands out.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    /**
     * Firebase's InstanceIdResult also has getId; this stub offers only getToken.
     */
    String getToken();
}
