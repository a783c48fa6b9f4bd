// Stand-in for Firebase's instance id, which needs the push service: there is never a token,
// and deleting the id does nothing.
package com.google.firebase.iid;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }

    public void deleteInstanceId() throws IOException {
    }
}
