/*
 * Parcelable creator that rebuilds TtsTask objects from a Parcel through a TtsTask constructor and
 * makes typed TtsTask arrays.
 */
package com.quararex.tts.service;

import android.os.Parcel;
import android.os.Parcelable;

final class TtsTaskCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(final Parcel parcel) {
    return new TtsTask(parcel, (byte) 0);
  }
  
  @Override
  public final Object[] newArray(final int size) {
    return new TtsTask[size];
  }
}
