/*
 * Orders page records by createdAt, newest first.
 */
package app.cache;

import app.records.PageRecord;

import java.util.Comparator;

public class RecordTimeComparator implements Comparator {

	public RecordTimeComparator() {};

	@Override
	public int compare(Object arg1, Object arg2) {
		 return compareByDate((PageRecord)arg1, (PageRecord)arg2);
	}
	
	public int compareByDate(PageRecord record1, PageRecord record2) {
		// The arguments are swapped to sort in descending order: createdAt 200 against 100 yields
		// -1, so 200 comes first.
		return Long.valueOf(record2.createdAt).compareTo(Long.valueOf(record1.createdAt));
	}
}
