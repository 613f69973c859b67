// Stand-in for the Facebook SDK's AccessToken: it names the stand-in account that signed in.
package com.facebook;

public final class AccessToken {
    final String userId, name, email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }
}
