// Stand-in for Firebase's task executor provider; the topic store only passes it on.
package n4;

public final class e_2 {
}
