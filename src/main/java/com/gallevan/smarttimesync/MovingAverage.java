/*
 * Ring buffer of long samples that keeps a running sum. index wraps to 0 after every size adds,
 * which callers use to detect a full batch.
 */
package com.gallevan.smarttimesync;

// moving average over the last size samples
public final class MovingAverage {
	 long[] samples;
	 long sum;
	 int size;
	 int index;	
	 boolean filled;
	
	public MovingAverage(int size) {
		this.size = size;
		reset();
	}
	
	final void reset() {
		samples = new long[size];
		for (int i = 0; i < size; i++) samples[i] = 0L;
		index = 0;
		sum = 0L; 
		filled = false;
	}
	
	final void add(long value) {
		// Removes the value being overwritten from the sum; before the buffer fills, that value is
		// 0.
		sum -= samples[index];
		samples[index++] = value;
		sum += value;
		if (index == size) {
			filled = true;
			index = 0;
		}
	}
	
	final long average() {
		// Before the buffer fills it divides by the count: adding 10, 20 and 40 gives 70/3,
		// rounded to 23. With no samples it returns 0.
		return filled ? Math.round((double)sum / size) : (index > 0 ? Math.round((double)sum / index) : 0L);
	}
}
