// Stand-in for Firebase Messaging's topic operation: an operation code ("S" subscribe, "U"
// unsubscribe) and the topic it applies to; d is the form of a topic name.
package com.google.firebase.messaging;

import java.util.regex.Pattern;

public final class B_2 {
    public static final Pattern d = Pattern.compile("[\\w.~%-]{1,900}");

    public final String operation;
    public final String topic;

    public B_2(String operation, String topic) {
        this.operation = operation;
        this.topic = topic;
    }
}
