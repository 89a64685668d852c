package com.rsa.authagent.authapi.realmstat;

/****************************************************************************************
 * <strong>ByteTracker</strong> keeps realm indexes in weighted order, the heaviest first
 * (equal weights in the order they were added), with a cursor that walks them in turn
 ***************************************************************************************/
public class ByteTracker {
	private int[] weights;
	private int[] indexes;
	private int count = 0;
	private int cursor = 0;

	public ByteTracker(int capacity) {
		this.weights = new int[capacity];
		this.indexes = new int[capacity];
	}

	/** adds the realm index with its weight */
	public void add(byte weight, int index) {
		this.weights[count] = weight;
		this.indexes[count] = index;
		count++;
		sort();
	}

	/** sets the weight of the realm index */
	public void setWeight(int weight, int index) {
		for (int i = 0; i < count; i++) {
			if (indexes[i] == index) {
				weights[i] = weight;
			}
		}
		sort();
	}

	public boolean isEmpty() {
		return count == 0;
	}

	public int size() {
		return count;
	}

	/** @return the realm index at the position in weighted order */
	public int indexAt(int position) {
		return indexes[position];
	}

	/** @return the realm index at the cursor */
	public int first() {
		return isEmpty() ? -1 : indexes[cursor];
	}

	/** moves the cursor on, after the last back to the first, and returns its realm index */
	public int next() {
		if (isEmpty()) {
			return -1;
		}
		cursor = (cursor + 1) % count;
		return indexes[cursor];
	}

	/** moves the cursor back to the heaviest realm */
	public void reset() {
		cursor = 0;
	}

	private void sort() {
		for (int i = 1; i < count; i++) {
			for (int j = i; j > 0 && weights[j] > weights[j - 1]; j--) {
				int w = weights[j];
				weights[j] = weights[j - 1];
				weights[j - 1] = w;
				int k = indexes[j];
				indexes[j] = indexes[j - 1];
				indexes[j - 1] = k;
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("[");
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "" : ", ").append(indexes[i]).append(':').append(weights[i]);
		}
		return sb.append("] at ").append(cursor).toString();
	}
}
