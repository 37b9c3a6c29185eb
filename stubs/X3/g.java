// Stand-in for Firebase's installations provider; the topic store only passes it on.
package X3;

public final class g {
}
