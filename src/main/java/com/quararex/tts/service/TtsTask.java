/*
 * Carries one speech request across the binder as a Parcelable. writeToParcel and the reading
 * constructor must handle fields in exactly the same order and encoding. isFinished, isPersisted
 * and isLooping travel as strings parsed with Boolean.parseBoolean, the other flags as ints 1 or
 * 0, and id and timestamp as longs. A new field must be added at the same position in both.
 */
package com.quararex.tts.service;

import android.os.Parcel;
import android.os.Parcelable;

public class TtsTask implements Parcelable {
	public String action = "";
	public String caller = "";
	public String extra = "";
	/**
	 * These boxed fields are unboxed when written, so id, timestamp, isPersisted and isLooping
	 * must not be null.
	 */
	public Boolean isPersisted = false;
	public Boolean isLooping = false;
	public int priority = 0;
	public Long id = 0L;
	public boolean isFinished;
	public Long timestamp = 0L;
	public String text = "";
	public boolean interrupt = false;
	public boolean replacePending = false;
	/** 1 puts the task in front of the queue, anything else behind it. */
	public int queueMode = 0;
	/** Plays on the ring stream instead of the music stream. */
	public boolean ringChannel = false;
	public boolean queued = false;
	public boolean echoEnabled = false;
	
	/**
	 * Reads in write order. Any string other than "true" (case-insensitive) parses to false.
	 */
	private TtsTask(Parcel in) {
		this.action = in.readString();
		this.caller = in.readString();
		this.extra = in.readString();
		this.id = in.readLong();
		this.isFinished = Boolean.parseBoolean(in.readString());
		this.timestamp = in.readLong();
		this.isPersisted = Boolean.parseBoolean(in.readString());
		this.isLooping = Boolean.parseBoolean(in.readString());
		this.priority = in.readInt();
		this.text = in.readString();
		this.interrupt = in.readInt() != 0;
		this.replacePending = in.readInt() != 0;
		this.queueMode = in.readInt();
		this.ringChannel = in.readInt() != 0;
		this.queued = in.readInt() != 0;
		this.echoEnabled = in.readInt() != 0;
	}

	/**
	 * Package-visible entry to the private reading constructor; the byte argument is ignored.
	 */
	TtsTask(Parcel in, byte b) {
		this(in);
	}

	public TtsTask() {
		
	}
	
	/**
	 * CREATOR is the static field the Android Parcelable mechanism looks up to rebuild tasks from
	 * a parcel.
	 */
	public static final Parcelable.Creator CREATOR = new TtsTaskCreator();
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so the flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.action);
		dest.writeString(this.caller);
		dest.writeString(this.extra);
		dest.writeLong(this.id);
		dest.writeString(Boolean.toString(this.isFinished));
		dest.writeLong(this.timestamp);
		dest.writeString(Boolean.toString(this.isPersisted));
		dest.writeString(Boolean.toString(this.isLooping));
		dest.writeInt(this.priority);
		dest.writeString(this.text);
		dest.writeInt(this.interrupt ? 1 : 0);
		dest.writeInt(this.replacePending ? 1 : 0);
		dest.writeInt(this.queueMode);
		dest.writeInt(this.ringChannel ? 1 : 0);
		dest.writeInt(this.queued ? 1 : 0);
		dest.writeInt(this.echoEnabled ? 1 : 0);
	}
}
