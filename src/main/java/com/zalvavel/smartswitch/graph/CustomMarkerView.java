/*
 * Provides the MPAndroidChart tooltip for power-usage history charts whose entries carry a
 * PowerUsageHistoryData object. The chart calls refreshContent for each highlight, and that call
 * fills the value and time lines. The text depends on whether the entry is a candle, on the label
 * type (DST start or end, no data, peak current or average) and on the hour, day or month
 * granularity. The same call picks an edge-aware background and the xOffsetMultiplier that
 * getOffset and draw later divide the width by. After draw, getPosition gives a touch rectangle
 * inside the drawn marker, and getSelectedPowerUsageHistoryData gives the data last shown.
 */
package com.zalvavel.smartswitch.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvavel.smartswitch.R;
import com.zalvavel.smartswitch.data.PowerUsageHistoryData;
import com.zalvavel.smartswitch.utils.Utils;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CustomMarkerView extends MarkerView {

  /**
   * Root of the inflated layout, whose background drawable is swapped to point left, right or
   * straight down.
   */
  private RelativeLayout mMarkerView;
  private TextView mValueText;
  private TextView mTimeText;
  /**
   * Replaced on every refreshContent, and null when the highlighted entry carries no data object.
   */
  private PowerUsageHistoryData mSelectedPowerData;
  /**
   * "MMMM" gives the full month name in the device locale, such as "March", for monthly entries.
   */
  private SimpleDateFormat mDateFormat;
  /**
   * Shows at most four fraction digits, rounding half up, so 1.23456 becomes "1.2346" and 2.5
   * stays "2.5".
   */
  private DecimalFormat mDecimalFormat;
  /**
   * mX and mY hold the marker's top-left from the last draw. xOffsetMultiplier keeps its previous
   * value whenever refreshContent finds no data or an unmatched data type.
   */
  private float mX, mY, xOffsetMultiplier;

  /**
   * The layout passed in must contain views with the ids marker, valueText and timeText, or these
   * lookups return null.
   */
  public CustomMarkerView (Context context, int layoutRes) {
    super(context, layoutRes);
    mMarkerView = findViewById(R.id.marker);
    mValueText = findViewById(R.id.valueText);
    mTimeText = findViewById(R.id.timeText);
    mDateFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
    mDecimalFormat = new DecimalFormat("###.####");
    mDecimalFormat.setRoundingMode(RoundingMode.HALF_UP);
  }

  /**
   * Writes both text lines and the positioning state for the highlighted entry, then lets the
   * superclass lay the view out again. If the entry has no data object, the texts and background
   * keep whatever the previous highlight set.
   */
  @Override
  public void refreshContent(Entry entry, Highlight highlight1) {
    PowerUsageHistoryData data;

    // Any other data type on the entry throws ClassCastException at this cast.
    if (entry.getData() != null) {
      data = (PowerUsageHistoryData) entry.getData();
      mSelectedPowerData = data;
    } else {
      data = null;
      mSelectedPowerData = null;
    }

    if (data != null) {
      // Candle entries show only the average in KWh or Wh. They never change the visibility of
      // mTimeText.
      if (entry instanceof CandleEntry) {
        CandleEntry ce = (CandleEntry) entry;

        if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_DST_START) {
          if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_HOUR) {
            mValueText.setText("DST Start");
            // In the candle branch a DST start shows the hour after getHour(), so hour 2 reads
            // "3:00".
            mTimeText.setText(String.format("%d"+":00", data.getHour()+1));
          }
        } else if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_DST_END) {
          if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_HOUR) {
            mValueText.setText("DST End");
            mTimeText.setText(String.format("%d"+":00\n" + "DST End", data.getHour()+1));
          }
          // This runs after the hourly text above and for every data type, so the time line ends
          // up empty for any DST end.
          mTimeText.setText("");
        } else {
          float val;
          String unit;

          // The test is strictly greater than 1000, so 1500 reads as 1.5 KWh while exactly 1000
          // stays "1000 Wh".
          if (data.getAverage() > 1000) {
            val = data.getAverage()/1000.0f;
            unit = "KWh";
          } else {
            val = data.getAverage();
            unit = "Wh";
          }

          if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_HOUR) {
            String begAmPm = "AM";
            String endAmPm = "AM";

            // The hourly label covers the hour before getHour(): hour 14 shows "1:00 PM - 2:00
            // PM", and hour 1 gives a start of 0, which is shown as 12 AM.
            int tempHour = data.getHour()-1;
            int begHour = tempHour, endHour = data.getHour();

            // An hour value of 1 gives a start of 0, which this shows as 12 AM.
            if (begHour == 0) {
              begHour = 12;
              begAmPm = "AM";
            } else if (begHour >= 12) {
              begAmPm = "PM";
              if (begHour > 12) begHour = begHour-12;
            }

            // getHour() 24 gives "11:00 PM - 12:00 AM", and 12 gives "11:00 AM - 12:00 PM". Only
            // 24 maps the end back to AM.
            if (endHour >= 12) {
              endAmPm = endHour == 24 ? "AM" : "PM";
              if (endHour > 12) endHour = endHour-12;
            }

            if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA || data.getLabelType() == PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA) {
              mValueText.setText(String.format("No Data", data.getHour()));
            } else {
              mValueText.setText(String.format("%s %s", mDecimalFormat.format(val), unit));
            }
            mTimeText.setText(String.format("%d"+":00 "+ "%s - %d:00 %s", begHour, begAmPm, endHour, endAmPm));
          } else if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_DAY) {
            if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA || data.getLabelType() == PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA) {
              mValueText.setText("No Data");
            } else {
              mValueText.setText(String.format("%s %s", mDecimalFormat.format(val), unit));
            }
            mTimeText.setText(Integer.toString(data.getDay()));
          } else if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_MONTH) {
            // GregorianCalendar months start at 0, so getMonth() is read as 1-based. Month 3
            // becomes index 2, which is March.
            GregorianCalendar calendar = new GregorianCalendar(data.getYear(), data.getMonth()-1, 1);

            if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA || data.getLabelType() == PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA) {
              mValueText.setText(String.format("No Data", data.getHour()));
            } else {
              mValueText.setText(String.format("%s %s", mDecimalFormat.format(val), unit));
            }
            mTimeText.setText(mDateFormat.format(calendar.getTime()));
          }
        }
      } else {
        // Outside candles, a DST marker puts the time, or the date as month/day/year, into the
        // value line and hides the time line. For hourly data it shows getHour()-1.
        if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_DST_START) {
          if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_HOUR) {
            mValueText.setText(String.format("%d"+":00\n" + "DST Start", data.getHour()-1));
            mTimeText.setVisibility(View.GONE);
          } else if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_DAY) {
            mValueText.setText(String.format("%d/%d/%d\nDST Start", data.getMonth(), data.getDay(), data.getYear()));
            mTimeText.setVisibility(View.GONE);
          } else if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_MONTH) {
            mValueText.setText(String.format("%d/%d\nDST Start", data.getMonth(), data.getYear()));
            mTimeText.setVisibility(View.GONE);
          }
        } else if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_DST_END) {
          if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_HOUR) {
            mValueText.setText(String.format("%d"+":00\n" + "DST End", data.getHour()-1));
            mTimeText.setVisibility(View.GONE);
          } else if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_DAY) {
            mValueText.setText(String.format("%d/%d/%d\nDST End", data.getMonth(), data.getDay(), data.getYear()));
            mTimeText.setVisibility(View.GONE);
          } else if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_MONTH) {
            mValueText.setText(String.format("%d/%d\nDST End", data.getMonth(), data.getYear()));
            mTimeText.setVisibility(View.GONE);
          }
        } else {
          // Both units are worked out, and the label type then picks which one is shown. Peak
          // current above 1000 mA switches to amps, so 2500 becomes "2.5 A".
          float ave, peak;
          String aveUnit, peakUnit;

          if (data.getAverage() > 1000) {
            ave = data.getAverage()/1000.0f;
            aveUnit = "kWh";
          } else {
            ave = data.getAverage();
            aveUnit = "Wh";
          }

          if (data.getPeakCurrent() > 1000) {
            peak = data.getPeakCurrent()/1000.0f;
            peakUnit = "A";
          } else {
            peak = data.getPeakCurrent();
            peakUnit = "mA";
          }

          if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_HOUR) {
            String begAmPm = "AM";
            String endAmPm = "AM";

            int tempHour = data.getHour()-1;
            int begHour = tempHour, endHour = data.getHour();

            if (begHour == 0) {
              begHour = 12;
              begAmPm = "AM";
            } else if (begHour >= 12) {
              begAmPm = "PM";
              if (begHour > 12) begHour = begHour-12;
            }

            if (endHour >= 12) {
              endAmPm = endHour == 24 ? "AM" : "PM";
              if (endHour > 12) endHour = endHour-12;
            }

            if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA || data.getLabelType() == PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA) {
              mValueText.setText(String.format("No Data", data.getHour()));
            } else {
              // Only the peak-current label shows the peak. Every other label shows the average,
              // in kWh or Wh.
              if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE) {
                // An exact zero prints as "0" through %d, not through the decimal format.
                if (peak == 0.0f) {
                  mValueText.setText(String.format("%d %s", 0, peakUnit));
                } else {
                  mValueText.setText(String.format("%s %s", mDecimalFormat.format(peak), peakUnit));
                }
              } else {
                if (ave == 0) {
                  mValueText.setText(String.format("%d %s", 0, aveUnit));
                } else {
                  mValueText.setText(String.format("%s %s", mDecimalFormat.format(ave), aveUnit));
                }
              }
            }
            mTimeText.setText(String.format("%d"+":00 "+ "%s - %d:00 %s", begHour, begAmPm, endHour, endAmPm));
            // The marker view is reused across highlights, so this undoes the GONE that a previous
            // DST marker may have set.
            mTimeText.setVisibility(View.VISIBLE);
          } else if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_DAY) {
            if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA || data.getLabelType() == PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA) {
              mValueText.setText("No Data");
            } else {
              if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE) {
                if (peak == 0.0f) {
                  mValueText.setText(String.format("%d %s", 0, peakUnit));
                } else {
                  mValueText.setText(String.format("%s %s", mDecimalFormat.format(peak), peakUnit));
                }
              } else {
                if (ave == 0) {
                  mValueText.setText(String.format("%d %s", 0, aveUnit));
                } else {
                  mValueText.setText(String.format("%s %s", mDecimalFormat.format(ave), aveUnit));
                }
              }
            }
            // Daily markers show only the day of the month, such as "17".
            mTimeText.setText(Integer.toString(data.getDay()));
            mTimeText.setVisibility(View.VISIBLE);
          } else if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_MONTH) {
            GregorianCalendar calendar = new GregorianCalendar(data.getYear(), data.getMonth()-1, 1);

            if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_NO_POWER_DATA || data.getLabelType() == PowerUsageHistoryData.LBAEL_TYPE_NO_PEAK_CURRENT_DATA) {
              mValueText.setText(String.format("No Data", data.getHour()));
            } else {
              if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE) {
                if (peak == 0.0f) {
                  mValueText.setText(String.format("%d %s", 0, peakUnit));
                } else {
                  mValueText.setText(String.format("%s %s", mDecimalFormat.format(peak), peakUnit));
                }
              } else {
                if (ave == 0) {
                  mValueText.setText(String.format("%d %s", 0, aveUnit));
                } else {
                  mValueText.setText(String.format("%s %s", mDecimalFormat.format(ave), aveUnit));
                }
              }
            }
            // Monthly markers show only the month name. The year is used solely to build the
            // calendar date.
            mTimeText.setText(mDateFormat.format(calendar.getTime()));
            mTimeText.setVisibility(View.VISIBLE);
          }
        }
      }

      // Shift the marker and pick a left/right-pointing background near the chart edges
      if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_HOUR) {
        // On hourly charts, x below 4 counts as the left edge and x above 18 as the right edge.
        // Screens whose smallest width is at least 600dp get their own divisors.
        if (entry.getX() < 4) {
          if (Utils.getSmallestScreenWidthDP(getContext()) >= 600) {
            // The offset is width divided by this value. For a 220px marker, 22 shifts it 10px
            // left, so it opens rightward from the point. 2.01 shifts it about 109px, roughly
            // centring it. 1.04 shifts it about 211px, so it sits to the left of the point.
            xOffsetMultiplier = 32.0f;
          } else {
            xOffsetMultiplier = 22.0f;
          }
          if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE) {
            mMarkerView.setBackgroundResource(R.drawable.custom_peak_marker_left);
          } else mMarkerView.setBackgroundResource(R.drawable.custom_marker_left);
        } else if (entry.getX() > 18) {
          if (Utils.getSmallestScreenWidthDP(getContext()) >= 600) {
            xOffsetMultiplier = 1.025f;
          } else xOffsetMultiplier = 1.04f;

          if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE) {
            mMarkerView.setBackgroundResource(R.drawable.custom_peak_marker_right);
          } else mMarkerView.setBackgroundResource(R.drawable.custom_marker_right);
        } else {
          xOffsetMultiplier = 2.01f;

          if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE) {
            mMarkerView.setBackgroundResource(R.drawable.custom_peak_marker);
          } else mMarkerView.setBackgroundResource(R.drawable.custom_marker);
        }
      } else if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_DAY) {
        // Daily charts use x below 4 and x above 26 as the edges.
        if (entry.getX() < 4) {
          if (Utils.getSmallestScreenWidthDP(getContext()) >= 600) {
            xOffsetMultiplier = 18.0f;
          } else xOffsetMultiplier = 15.5f;

          if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE) {
            mMarkerView.setBackgroundResource(R.drawable.custom_peak_marker_left);
          } else mMarkerView.setBackgroundResource(R.drawable.custom_marker_left);
        } else if (entry.getX() > 26) {
          if (Utils.getSmallestScreenWidthDP(getContext()) >= 600) {
            xOffsetMultiplier = 1.05f;
          } else xOffsetMultiplier = 1.06f;

          if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE) {
            mMarkerView.setBackgroundResource(R.drawable.custom_peak_marker_right);
          } else mMarkerView.setBackgroundResource(R.drawable.custom_marker_right);
        } else {
          xOffsetMultiplier = 2.0f;

          if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE) {
            mMarkerView.setBackgroundResource(R.drawable.custom_peak_marker);
          } else mMarkerView.setBackgroundResource(R.drawable.custom_marker);
        }
      } else if (data.getDataType() == PowerUsageHistoryData.DATA_TYPE_MONTH) {
        // Monthly charts use x below 2 and x above 9 as the edges.
        if (entry.getX() < 2) {
          if (Utils.getSmallestScreenWidthDP(getContext()) >= 600) {
            xOffsetMultiplier = 19.0f;
          } else xOffsetMultiplier = 12.0f;

          if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE) {
            mMarkerView.setBackgroundResource(R.drawable.custom_peak_marker_left);
          } else mMarkerView.setBackgroundResource(R.drawable.custom_marker_left);
        } else if (entry.getX() > 9) {
          if (Utils.getSmallestScreenWidthDP(getContext()) >= 600) {
            xOffsetMultiplier = 1.08f;
          } else xOffsetMultiplier = 1.05f;

          if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE) {
            mMarkerView.setBackgroundResource(R.drawable.custom_peak_marker_right);
          } else mMarkerView.setBackgroundResource(R.drawable.custom_marker_right);
        } else {
          xOffsetMultiplier = 2.0f;

          if (data.getLabelType() == PowerUsageHistoryData.LABEL_TYPE_PEAK_CURRENT_VALUE) {
            mMarkerView.setBackgroundResource(R.drawable.custom_peak_marker);
          } else mMarkerView.setBackgroundResource(R.drawable.custom_marker);
        }
      }
    }
    
    // The superclass measures and lays out the view again, so it has to run after the texts
    // change. Otherwise getWidth and getHeight, which the offsets depend on, would describe the
    // previous content.
    super.refreshContent(entry, highlight1);
  }

  @Override
  public void draw(Canvas canvas, float posX, float posY) {
    // The superclass positions the marker using getOffset before drawing it.
    super.draw(canvas, posX, posY);

    // The stored corner uses the same width/multiplier and full-height shift as getOffset, giving
    // the marker's top-left in chart pixels.
    mX = posX + getXOffset(posX);
    mY = posY + getYOffset(posY);
  }

  @Override
  public MPPointF getOffset() {
    // Both values are negative, which moves the marker left by width/xOffsetMultiplier and up by
    // its whole height so that it sits above the point.
    return new MPPointF(-(getWidth()/xOffsetMultiplier), -getHeight());
  }

  public int getXOffset(float xPos) {
    // The int cast truncates toward zero, so a 220px width with 2.01 gives -109.45 and then -109.
    return (int)  -(getWidth()/xOffsetMultiplier);
  }

  public int getYOffset(float yPos) {
    return -getHeight();
  }

  /**
   * Returns the middle 70% of the width and 60% of the height of the last drawn marker. A 200x100
   * marker at (50, 40) gives (80, 60, 220, 120). The result is only meaningful after draw has set
   * mX and mY.
   */
  public RectF getPosition() {
    return new RectF(
      mX + getWidth() * 0.15f,
      mY + getHeight() * 0.20f,
      mX + getWidth() * 0.85f,
      mY + getHeight() * 0.80f
    );
  }

  /**
   * Returns the data from the most recent refreshContent, or null if that entry carried none.
   */
  public PowerUsageHistoryData getSelectedPowerUsageHistoryData() {
    return mSelectedPowerData;
  }
}
