// Stand-in for Play services' TaskCompletionSource: the task an incoming push is finished through.
package x3;

public final class i_2 {
}
