/*
 * Holds one battery history entry: a type code, a title, start and end times stored as epoch
 * milliseconds, and start and end charge percentages. An icon and a colour are derived from the
 * type. An entry is built either from plain values, as BatteryDBAdapter.eventFromCursor does for
 * each row, or from a Parcel. writeToParcel writes the fields in the same order the Parcel
 * constructor reads them. Types 5 and 6 are log entries: isVisible reports them as hidden and they
 * get no icon.
 */
package uk.co.lannono.smartswitch.core.history.battery;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.lannono.smartswitch.R;
import uk.co.lannono.smartswitch.core.history.HistoryEvent;

public class BatteryEvent implements Parcelable, HistoryEvent
{

  /**
   * These codes are stored in the table's type column. BatteryDBAdapter filters on 5 and 6 to
   * separate log rows from visible ones, and cleanUpDB compares them to remove the middle rows of
   * a run.
   */
  public static final int TYPE_FULL_CHARGE       = 1;
  public static final int TYPE_CHARGING          = 2;
  public static final int TYPE_BATTERY_USAGE     = 3;
  public static final int TYPE_SHUTDOWN          = 4;
  public static final int TYPE_LOG_DISCHARGING   = 5;
  public static final int TYPE_LOG_CHARGING      = 6;
  /**
   * This stays -1 until setDBRowID is called. It is not parceled, so an event read from a Parcel
   * always reports -1.
   */
  private int databaseRowID = -1;
  private String title = null;
  /**
   * -1 marks a missing time, and the value constructor stores it when given a null Date.
   * getEndText treats an endTime of -1 as an event still in progress.
   */
  private long startTime = -1;
  private long endTime  = -1;
  private int startValue = 0;
  private int endValue   = 0;
  private int eventType = 0;
  /**
   * This is computed from the type at construction and is -1 when the type has no icon.
   */
  private int iconId = -1;
  private String displayDateFormat = "HH:mm 'on' EEE d MMM";

  public static final Parcelable.Creator<BatteryEvent> CREATOR
    = new Parcelable.Creator<BatteryEvent>() {
      @Override
      public BatteryEvent createFromParcel(Parcel in) {
          return new BatteryEvent(in);
      }

      @Override
      public BatteryEvent[] newArray(int size) {
          return new BatteryEvent[size];
      }
  };

  /**
   * Fields must be read in exactly the order writeToParcel writes them; changing one order without
   * the other misreads every field that follows.
   */
  private BatteryEvent (Parcel in)
  {
    this.title = in.readString();
    this.eventType = in.readInt();
    this.startTime = in.readLong();
    this.endTime = in.readLong();
    this.startValue = in.readInt();
    this.endValue = in.readInt();
    // The icon ID is rebuilt from the type instead of being carried in the Parcel.
    this.iconId = generateIconFromType();
  }

  public BatteryEvent (String title,int eventType, Date startTime, Date endTime, int startValue, int endValue)
  {
    this.eventType = eventType;
    this.title = title;
    if (startTime != null)
      this.startTime = startTime.getTime();
    else
      this.startTime = -1;
    if (endTime != null)
      this.endTime = endTime.getTime();
    else
      this.endTime = -1;
    this.startValue = startValue;
    this.endValue = endValue;
    this.iconId = generateIconFromType();
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(this.title);
    dest.writeInt(eventType);
    dest.writeLong(this.startTime);
    dest.writeLong(this.endTime);
    dest.writeInt(this.startValue);
    dest.writeInt(this.endValue);
  }

  public int getDBRowID ()
  {
    return this.databaseRowID;
  }

  public void setDBRowID (int id)
  {
    this.databaseRowID = id;
  }

  public int getStartValue ()
  {
    return this.startValue;
  }

  public int getEndValue ()
  {
    return this.endValue;
  }

  /**
   * Each call returns a new Date, so changing it does not alter this event. A missing time gives a
   * Date at -1 ms.
   */
  public Date getStartTime ()
  {
    Date result = new Date();
    result.setTime(this.startTime);
    return result;
  }

  public Date getEndTime ()
  {
    Date result = new Date();
    result.setTime(this.endTime);
    return result;
  }

  public int getEventType ()
  {
    return this.eventType;
  }

  /**
   * Unlike the constructor, these setters take no null; calling getTime on null throws
   * NullPointerException.
   */
  public void setStartTime (Date startTime)
  {
    this.startTime = startTime.getTime();
  }

  public void setEndTime (Date endTime)
  {
    this.endTime = endTime.getTime();
  }

  public void setStartValue (int startValue)
  {
    this.startValue = startValue;
  }

  public void setEndValue (int endValue)
  {
    this.endValue = endValue;
  }

  /**
   * Types 1 and 2 share one colour and type 3 has its own. Every other code, including shutdown
   * and both log types, gets the default colour.
   */
  public int getEventColour ()
  {
    int parseColor;
    switch (eventType)
    {
      case BatteryEvent.TYPE_FULL_CHARGE:
        parseColor = Color.parseColor("#ACFA58");
        break;
      case BatteryEvent.TYPE_CHARGING:
        parseColor = Color.parseColor("#ACFA58");
        break;
      case BatteryEvent.TYPE_BATTERY_USAGE:
        parseColor = Color.parseColor("#FF9191");
        break;
      default:
        parseColor = Color.parseColor("#C0C0C0");
        break;
    }
    
    return parseColor;
  }

  /**
   * Log types 5 and 6 and any unknown code fall to the default case and get -1.
   */
  private int generateIconFromType ()
  {
    switch (this.eventType)
    {
      case BatteryEvent.TYPE_FULL_CHARGE:
        return R.drawable.history_charged64;
      case BatteryEvent.TYPE_CHARGING:
        return R.drawable.history_charging64;
      case BatteryEvent.TYPE_BATTERY_USAGE:
        return R.drawable.history_battery64;
      case BatteryEvent.TYPE_SHUTDOWN:
        return R.drawable.history_shutdown64;
      default:
          return -1;
    }
  }

  public String getTitle ()
  {
    return this.title;
  }

  public String getStartText ()
  {
    SimpleDateFormat sdf = new SimpleDateFormat(this.displayDateFormat);
    // SimpleDateFormat.format accepts the long millisecond value directly, boxed as a Number.
    return "Start: " + this.startValue + "% at "+sdf.format(this.startTime);
  }

  public String getEndText ()
  {
    String result = null;
    // Either -1 marker selects the current-level form. For example, endTime -1 with endValue 57
    // gives "Currently: 57%".
    if (this.endTime == -1 || this.endValue == -1)
    {
      result = "Currently: " + this.endValue + "%";
    }
    else
    {
      SimpleDateFormat sdf = new SimpleDateFormat(this.displayDateFormat);
      result = "End: " + this.endValue + "% at "+sdf.format(this.endTime);
    }
    
    return result;
  }

  public int getIconID ()
  {
    return this.iconId;
  }
  
  /**
   * This matches the filter in BatteryDBAdapter.getVisibleRecords, which excludes types 5 and 6 at
   * query time.
   */
  public boolean isVisible ()
  {
    boolean result = true;
    switch (eventType)
    {
      case BatteryEvent.TYPE_LOG_CHARGING:
      case BatteryEvent.TYPE_LOG_DISCHARGING:
          result = false;
    }
    return result;
  }

  @Override
  public String toString ()
  {
    // The times go through the getters, so a missing time is printed as -1 ms.
    return "Type: "+this.eventType+", B1: "+this.startValue+", B2: "+this.endValue+", T1: "+this.getStartTime().toGMTString()+", T2: "+this.getEndTime().toGMTString()+", V: "+isVisible();
  }
}
