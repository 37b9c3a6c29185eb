// Stand-in for the Firebase Messaging entry point; the topic store only passes it on.
package com.google.firebase.messaging;

public final class FirebaseMessaging {
}
