// Stand-in for Firebase Messaging's topic operation: an operation code ("S" subscribe, "U"
// unsubscribe) and the topic it applies to, a name that d must match.
package com.google.firebase.messaging;

import java.util.regex.Pattern;

public final class B_2 {
    public static final Pattern d = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    public final String operation;
    public final String topic;

    public B_2(String operation, String topic) {
        if (!d.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        this.operation = operation;
        this.topic = topic;
    }
}
