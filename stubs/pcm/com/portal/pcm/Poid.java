package com.portal.pcm;

/**
 * Stand-in for the PCM API's object id: database number, id, type and revision.
 */
public class Poid {

	private final long mDb;
	private final long mId;
	private final String mType;

	public Poid(long db, long id, String type) {
		mDb = db;
		mId = id;
		mType = type;
	}

	public long getDb() {
		return mDb;
	}

	public long getId() {
		return mId;
	}

	public String getType() {
		return mType;
	}

	public long getRev() {
		return 0;
	}

	public String toString() {
		return "0.0.0." + mDb + " " + mType + " " + mId + " " + getRev();
	}
}
