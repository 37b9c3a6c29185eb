// Stand-in for Firebase Messaging's RPC to the push server, which is not rebuilt: it only takes
// its collaborators.
package X;

public final class c_2 {
    public c_2(X3.g provider, com.google.firebase.messaging.FirebaseMessaging messaging, n4.e_2 executor,
            int kind, boolean flag) {
    }
}
