/*
 * Caches the member id from Conf on first read; setCurrentUser updates both the cache and the
 * stored value.
 */
package com.misator.android;

public class Me {
    private static String currentUser;

    public static String getCurrentUser() {
        if (currentUser == null) {
            currentUser = Conf.getMemberId();
        }
        return currentUser;
    }

    public static void setCurrentUser(String user) {
        currentUser = user;
        Conf.setMemberId(user);
    }

}
