/*
 * Accumulates long values in a growing array while tracking min, max and sum as they arrive, so
 * those reads are constant time. The median sorts a copy on each call. The standard deviation
 * makes a second pass over the kept values around the mean taken from the sum. Every query except
 * getSize throws until a value has been added.
 */
package com.nortetix.data;

import java.util.Arrays;

/**
 * Collects long values and reports their count, minimum, maximum, median and standard deviation.
 * Every value is kept, so the median is exact.
 */
public class AggregatorLong {
  private long[] values = new long[16];
  private int size;
  private long min = Long.MAX_VALUE;
  private long max = Long.MIN_VALUE;
  /**
   * Kept as a double, so summing large longs cannot wrap around, though the sum can lose its low
   * digits.
   */
  private double sum;

  public void addNumber(long value) {
    // The array doubles when it is full, so the 16 starting slots become 32 when the 17th value
    // arrives.
    if (size == values.length) {
      values = Arrays.copyOf(values, size * 2);
    }
    values[size++] = value;
    min = Math.min(min, value);
    max = Math.max(max, value);
    sum += value;
  }

  public int getSize() {
    return size;
  }

  /**
   * @throws IllegalStateException if no number was added
   */
  public long getMin() {
    checkNotEmpty();
    return min;
  }

  /**
   * @throws IllegalStateException if no number was added
   */
  public long getMax() {
    checkNotEmpty();
    return max;
  }

  /**
   * For an even count, the mean of the two middle values, rounded down. For example, 1, 2, 3, 10
   * gives 2.
   *
   * @throws IllegalStateException if no number was added
   */
  public long getMedian() {
    checkNotEmpty();
    long[] sorted = Arrays.copyOf(values, size);
    Arrays.sort(sorted);
    int middle = size / 2;
    if (size % 2 == 1) {
      return sorted[middle];
    }
    // For 1, 2, 3, 10, low is 2 and high is 3, which gives 1 + 1 + (0 + 1) / 2 = 2.
    long low = sorted[middle - 1];
    long high = sorted[middle];
    // Halving each before adding cannot overflow, unlike (low + high) / 2.
    return Math.floorDiv(low, 2) + Math.floorDiv(high, 2) + ((low & 1) + (high & 1)) / 2;
  }

  /**
   * The population standard deviation.
   *
   * @throws IllegalStateException if no number was added
   */
  public double getStdDev() {
    checkNotEmpty();
    double mean = sum / size;
    double squares = 0;
    for (int n = 0; n < size; n++) {
      double difference = values[n] - mean;
      squares += difference * difference;
    }
    return Math.sqrt(squares / size);
  }

  private void checkNotEmpty() {
    if (size == 0) {
      throw new IllegalStateException("No numbers were added");
    }
  }
}
