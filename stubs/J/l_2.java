// Stand-in for Firebase Messaging's app metadata; the topic store only passes it on.
package J;

public final class l_2 {
}
