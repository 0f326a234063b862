/*
 * Holds paging information that is filled from a JSON object, copied from another Pager, or
 * restored from a Parcel. writeToParcel and the Parcel constructor must keep the same field order,
 * because Parcel reads values back by position. The two booleans travel as single bytes, 1 for
 * true.
 */
package com.ralvevan.beaconplusbasesdk.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/***
 * Paging information read from a JSON object with the keys
 * page, lastPage, itemEnd, firstPage, nextPage, itemStart, hasNext,
 * count, limit, prevPage, hasPrev, pagerStart and pagerEnd
 */
@SuppressWarnings({"unused"})
public class Pager implements Parcelable {

  static final int FIRST_PAGE = 1;

  // Starts at 1 until build or cloneFrom overwrites it.
  int page = FIRST_PAGE;
  int lastPage;
  int itemEnd;
  int firstPage;
  int nextPage;
  int itemStart;
  boolean hasNext;
  int count;
  int limit;
  int prevPage;
  boolean hasPrev;
  int pagerStart;
  int pagerEnd;

  public Pager() {

  }

  // Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
  // every later value.
  protected Pager(Parcel in) {
    page = in.readInt();
    lastPage = in.readInt();
    itemEnd = in.readInt();
    firstPage = in.readInt();
    nextPage = in.readInt();
    itemStart = in.readInt();
    hasNext = in.readByte() != 0;
    count = in.readInt();
    limit = in.readInt();
    prevPage = in.readInt();
    hasPrev = in.readByte() != 0;
    pagerStart = in.readInt();
    pagerEnd = in.readInt();
  }

  // A null object leaves every field as it was. Otherwise each field is overwritten and a missing
  // key gives 0 or false, so a JSON without "page" sets page to 0, not 1.
  void build(JSONObject pagerJson) {
    if (pagerJson != null) {
      page = pagerJson.optInt("page");
      lastPage = pagerJson.optInt("lastPage");
      itemEnd = pagerJson.optInt("itemEnd");
      firstPage = pagerJson.optInt("firstPage");
      nextPage = pagerJson.optInt("nextPage");
      itemStart = pagerJson.optInt("itemStart");
      hasNext = pagerJson.optBoolean("hasNext");
      count = pagerJson.optInt("count");
      limit = pagerJson.optInt("limit");
      prevPage = pagerJson.optInt("prevPage");
      hasPrev = pagerJson.optBoolean("hasPrev");
      pagerStart = pagerJson.optInt("pagerStart");
      pagerEnd = pagerJson.optInt("pagerEnd");
    }
  }

  // Copies every field one by one; a null source leaves this Pager unchanged.
  void cloneFrom(Pager pager) {
    if (pager != null) {
      this.page = pager.page;
      this.lastPage = pager.lastPage;
      this.itemEnd = pager.itemEnd;
      this.firstPage = pager.firstPage;
      this.nextPage = pager.nextPage;
      this.itemStart = pager.itemStart;
      this.hasNext = pager.hasNext;
      this.count = pager.count;
      this.limit = pager.limit;
      this.prevPage = pager.prevPage;
      this.hasPrev = pager.hasPrev;
      this.pagerStart = pager.pagerStart;
      this.pagerEnd = pager.pagerEnd;
    }
  }

  // No file descriptors are written, so 0.
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.page);
    dest.writeInt(this.lastPage);
    dest.writeInt(this.itemEnd);
    dest.writeInt(this.firstPage);
    dest.writeInt(this.nextPage);
    dest.writeInt(this.itemStart);
    dest.writeByte(this.hasNext ? (byte) 1 : (byte) 0);
    dest.writeInt(this.count);
    dest.writeInt(this.limit);
    dest.writeInt(this.prevPage);
    dest.writeByte(this.hasPrev ? (byte) 1 : (byte) 0);
    dest.writeInt(this.pagerStart);
    dest.writeInt(this.pagerEnd);
  }

  // Parcelable requires this public static CREATOR to rebuild instances through the Parcel
  // constructor.
  public static final Parcelable.Creator<Pager> CREATOR = new Parcelable.Creator<Pager>() {
    @Override
    public Pager createFromParcel(Parcel source) {
      return new Pager(source);
    }

    @Override
    public Pager[] newArray(int size) {
      return new Pager[size];
    }
  };
}
