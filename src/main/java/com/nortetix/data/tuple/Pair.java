/*
 * Holds two values in final fields with value-based equality; equals and hashCode compare both
 * fields through Objects, so null fields are handled.
 */
package com.nortetix.data.tuple;

import java.util.Objects;

/**
 * Two values held together. Either may be null.
 */
public class Pair<A, B> {
  public final A a;
  public final B b;

  public Pair(A a, B b) {
    this.a = a;
    this.b = b;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // instanceof accepts subclasses and ignores type arguments, so pairs with different declared
    // types but equal fields are equal.
    if (!(o instanceof Pair)) return false;
    Pair<?, ?> other = (Pair<?, ?>) o;
    return Objects.equals(a, other.a) && Objects.equals(b, other.b);
  }

  @Override
  public int hashCode() {
    return Objects.hash(a, b);
  }

  @Override
  public String toString() {
    return "Pair{" + a + ", " + b + '}';
  }
}
