/*
 * Hands out process-wide sequence numbers from one synchronized static counter that starts at 0.
 */
package com.brinofen.mod;

public class HiSeqNo {
	private static long _nextSeqNo = 0L;

	public HiSeqNo() {
	}

	public static synchronized long next() {
		// After 999999998 is returned the counter holds 999999999, so this call returns 0 and
		// leaves 1 for the next.
		if (_nextSeqNo == 999999999L) {
			_nextSeqNo = 1L;
			return 0L;
		} else {
			return _nextSeqNo++;
		}
	}

	/**
	 * Reserves num values and returns the first, e.g. num 10 with the counter at 999999995 gives
	 * maxSeqNo 999999989, returns 6 and leaves 16.
	 */
	public static synchronized long next(long num) {
		long tmp = _nextSeqNo;
		long maxSeqNo = 999999999L - num;

		if (_nextSeqNo >= maxSeqNo) {
			tmp = _nextSeqNo - maxSeqNo;
			_nextSeqNo = tmp + num;
		} else
			_nextSeqNo += num;

		return tmp;
	}
}
