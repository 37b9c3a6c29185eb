/*
 * Reduces two ints to the larger one, for any IntBinaryOperator use such as a max reduction.
 */
package app.background;

import java.util.function.IntBinaryOperator;

public final class MaxIntOperator implements IntBinaryOperator {
    @Override // java.util.function.IntBinaryOperator
    public final int applyAsInt(int left, int right) {
        return Math.max(left, right);
    }
}
